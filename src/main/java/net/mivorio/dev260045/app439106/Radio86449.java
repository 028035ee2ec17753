/*
 * Shows a list of audio tracks that comes from resource arrays and lets the user play them through
 * a bound AudioService, download them through a bound AudioCacheService, share them, and set them
 * as ringtone, notification or alarm sounds through SetRingtoneService. The playlist is either
 * built straight from resources or loaded, expanded and saved by Radio86449_PlaylistManager. That
 * manager hands playlists over through its static setLoadedPlaylist/getLoadedPlaylist and reports
 * back with local broadcasts, which PlaylistManagerReceiver handles. onStart binds both services
 * and registers the local receivers, and onStop saves the playlist, unbinds and unregisters, so
 * service broadcasts only update the controls between those two calls. AudioServiceReceiver
 * changes the controls only while the service is playing this activity's playlist. Track details
 * use two managed dialogs: id 3 is a progress dialog whose preparation starts a background fetch,
 * and id 2 shows the result from the trackInfo fields.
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
import java.util.concurrent.TimeUnit;

/**
 * The list adapter calls back into onItemClick and onCreateItemContextMenu, and the play, pause
 * and stop buttons share onClick. Playback and cache work is done by starting or calling the bound
 * services, and this activity reacts to their broadcasts rather than polling them, apart from the
 * once-a-second progressUpdater.
 */
public class Radio86449 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Used as the builder path both when the playlist is built directly from resources in onCreate
	 * and when an empty template playlist is handed to the manager for expansion.
	 */
	private static final String PLAYLIST_KEY = "Radio86449/radio_playlist_9";

	/**
	 * The file that the playlist manager saves to and loads from, also used to build the
	 * PendingIntent that reloads the playlist after an auto-play download.
	 */
	private static final String PLAYLIST_FILENAME = "Radio86449_playlist.json";
	/**
	 * Shared by every instance; isParentReachable asks it with this activity and "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;
	private int toolbarColor;
	/**
	 * Together with pendingPosition, this carries a sound request (1 ringtone, 2 notification, 3
	 * alarm) and its list index across the write-settings and storage-permission round-trips. Both
	 * fields are -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	/**
	 * Starting text and icon tint, replaced in applyTheme once the toolbar theme or swatch colour
	 * is known.
	 */
	private int tintColor = -536870913;
	private int secondaryTintColor = -536870913;
	/**
	 * Set by audioServiceConnection and cleared in onStop after unbinding. bindPending stops
	 * onStart and playTrack from issuing a second bind while one is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound = false;
	private boolean bindPending = false;
	private CacheLoader cacheLoader;
	private CacheSyncTask cacheSyncTask;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	private SetRingtoneReceiver setRingtoneReceiver;
	private View trackInfoView;
	/**
	 * Toggled on each BlinkTimer tick so that the time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * True while the track info dialog (id 2) is meant to be shown. onPrepareDialog fills nothing
	 * when it is false, and the flag is saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the description in the track info dialog. It is captured in
	 * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the track info dialog displays. They are filled by
	 * showTrackInfo or the callback classes below, read in onPrepareDialog, and saved in the
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. Preparing dialog 3 reads it to choose the fetch,
	 * and it is saved as "GettingTrackInfo" so a recreated activity can tell a fetch was in
	 * progress.
	 */
	AudioItem pendingItem;
	/**
	 * The running details fetch, kept so that cancelling the progress dialog or onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Set by TrackInfoDownloadListener.onResult when the status is -3 or -1. isNewUrl compares an
	 * item URL against it, and an equal value makes dialog 3 skip the stream fetch and show empty
	 * station info.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate resolves the default station through StationNameResolver. The name of that
	 * station is the fallback text when sharing has nothing else to say.
	 */
	int stationId = -1;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it once refreshItem is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is true when the playlist is expandable,
	 * so a refresh can run the expansion again.
	 */
	private boolean needRefresh;
	private int displayRotation = -1;
	/**
	 * Index from the "AutoPlayTrack" start extra, or -1. It is consumed once, by whichever of
	 * onServiceConnected or updateListAdapter first runs with both a playlist and a service, and
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The binding to AudioService. Connecting reconciles which playlist the service holds and may
	 * start an auto-play request that was waiting for the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			ServiceBinder binder = (ServiceBinder) localBinder;
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;
			updateNowPlayingUi();
			// A paused service that is playing this playlist resumes the blinking time display, so
			// a return to the screen shows the paused state.
			if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// If the service has no playlist, it gets this one. If it already holds an equal
			// playlist, this activity adopts the service's instance so that the list shows the
			// service's current index and state. A service that is busy with another playlist is
			// left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setRestoreState(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setRestoreState(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit track index wins over autoPlayFirst. Both flags are cleared so the
				// request runs only once, even if the connection is made again later.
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
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * The binding to AudioCacheService. The cache file is set and merged before CacheSyncTask
	 * starts, because the task reads cache records for every playlist item.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			ServiceBinder binder = (ServiceBinder) localBinder;
			audioCacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio86449_cache.dat");
			// Started on each cache connection; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio86449.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
	/**
	 * Blinks the time display while paused. The state receiver starts it on Paused and stops it on
	 * the other states, where it also makes the time view visible again so the blink cannot leave
	 * it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Runs once per second while the service is playing. Each run reposts itself only if isPlaying
	 * is still true, so pausing or stopping ends the loop. A position of -1 shows "0:00". The
	 * repost goes to the seek bar when one is present and otherwise to the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
				} else {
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
		}
	};

	/**
	 * Builds the string "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item: the title with artist, album and year in brackets,
	 * followed by the URI for link items, all passed into the listening_to format. For example,
	 * title "Song", artist "A" and year "1999" give "Song (A, 1999)", and adding album "B" gives
	 * "Song (A, B, 1999)". An item with no title uses its URI alone, and a null item formats an
	 * empty string.
	 */
	private String getListeningText(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String details = title;
				boolean addBreaks = false;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = false;
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				boolean haveAlbum = false;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				boolean haveYear = false;
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				// The bracket opens only when at least one of artist, album or year is present;
				// addBreaks remembers this so the closing bracket matches.
				if (haveArtist || haveAlbum || haveYear) {
					addBreaks = true;
					details += " (";
				}
				if (haveArtist) {
					details += artist;
					if (haveAlbum) {
						details += ", " + album;
					}
					if (haveYear) {
						details += ", " + year;
					}
				} else if (haveAlbum) {
					details += album;
					if (haveYear) {
						details += ", " + year;
					}
				} else if (haveYear) {
					details += year;
				}
				if (addBreaks) {
					details += ")";
				}
				listeningTo = details;
				// The URL is appended after a space only when the item is a link.
				if (item.isLink()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * The refresh item's expanded action view acts as the spinner. Before the menu is built there
	 * is no item to expand, so the request is kept in startProgressWhenReady.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the pending flag even when there is no menu, so a spinner that finished early is not
	 * shown later.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The intent carries only the file name. The playlist itself goes through the manager's static
	 * slot, so it has to be set before startService.
	 */
	private void savePlaylistToDisk() {
		Intent i = new Intent("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.action.SAVE", null, this, Radio86449_PlaylistManager.class);
		i.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio86449_PlaylistManager.setLoadedPlaylist(playlist);
		startService(i);
	}

	/**
	 * True only when the service holds a playlist that isSameAs this one. The receivers, the play
	 * and pause buttons, and prev/next all depend on this check.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Refreshes the time, the play/pause buttons and possibly the title from the service, but only
	 * when the service is playing this playlist. The title is re-read only when trackTitleView is
	 * null, which playTrack and onStop arrange, and the progress loop is started if the service is
	 * playing.
	 */
	private void updateNowPlayingUi() {
		if (audioService != null && isPlaylistActive()) {
			boolean serviceActive = audioService.hasCurrentTrack();
			if (serviceActive) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String s = position != -1 ? TimeFormatter.format(position) : "0:00";
				setTimeText(s);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The pause button is shown only when playback is running and belongs to this playlist;
	 * otherwise the play button is shown. Both views are looked up lazily because onStop and the
	 * stub inflation can leave the fields unset.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistActive();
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
	 * The manager answers with PLAYLIST_LOADED, which carries the playlist through
	 * getLoadedPlaylist, or with PLAYLIST_NOT_LOADED, which makes the receiver call
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent i = new Intent("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.action.LOAD", null, this, Radio86449_PlaylistManager.class);
		i.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(i);
	}

	/**
	 * Hands the manager an empty template playlist carrying this activity's path, id and modes,
	 * plus the four resource array ids to expand from. SAVE_AFTER_EXPANDING makes the manager save
	 * the result, so the PLAYLIST_EXPANDED branch does not save again. The spinner stops on
	 * PLAYLIST_EXPANDED or on an ERROR whose status is ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86449_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_KEY;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio86449_PlaylistManager.setLoadedPlaylist(builder.build());
		i.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86449_track_files);
		i.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86449_track_titles);
		i.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86449_track_descriptions);
		i.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86449_track_types);
		i.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		i.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshSpinner();
	}

	/**
	 * Looks the view up lazily and does nothing when the layout has no time view.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is kept even when there is no title view, so that it can be saved in
	 * onSaveInstanceState and compared by the state receiver.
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
	 * One Toast is reused so that a new message replaces the text of the one on screen. Empty or
	 * null messages are ignored.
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
	 * The activity's playlist and the service's playlist may be different objects, so both are
	 * updated. The choice is written under "PLAYLIST_MODE" in the shared audio preferences, and a
	 * toast is shown only when a message is given.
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
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Repeat mode reaches the service through setRepeatMode and not by writing its playlist
	 * directly. The choice is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Sets the index first, then plays only if the adapter has an item at that index and the
	 * service is already connected. The service is started with the play action and TRACK_INDEX.
	 * trackTitleView is cleared so that updateNowPlayingUi fetches the new title. If the
	 * connection was dropped, binding again lets onServiceConnected refresh the screen.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setRestoreState(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
				startService(i);
				trackTitleView = null;
				if (!serviceBound) {
					bindPending = true;
					bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * A colour of -1 means the tint is taken from the toolbar_theme attribute's text colour; any
	 * other value is used as is. The secondary colour is derived from the tint but is not applied
	 * to any view here. Only the play, pause and stop icons and the title and time texts are
	 * tinted.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttr));
			}
		} else {
			tintColor = color;
		}
		secondaryTintColor = tintColor;
		int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			secondaryTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeAttr), tintColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * True only when the cache service is bound and a non-empty file name exists in its directory.
	 */
	private boolean isCachedFileAvailable(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getDirectory(), filePath).exists();
	}

	// Carries the service's current track and state over to the freshly loaded playlist
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service's playlist does not match the previous playlist's content, it
				// must at least be the same playlist as the loaded one, or the service is left
				// alone. The current index is then mapped over: the service's index is kept if its
				// item is the service's current item, otherwise the current item is looked up in
				// the loaded list, first by equality and then by URI. An index that is still
				// invalid leaves the loaded playlist's own index unchanged.
				if (!servicePlaylist.hasSameContent(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int loadedIndex = servicePlaylist.getCurrentIndex();
					if (loadedIndex == -1 || !AudioItem.same(servicePlaylist.getItem(loadedIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							loadedIndex = loadedPlaylist.indexOf(currentItem);
							if (loadedIndex == -1) {
								loadedIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							loadedIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(loadedIndex)) {
						loadedPlaylist.setCurrentIndex(loadedIndex);
					}
				}
				// The playback state is copied so that the list draws the right play or pause
				// marker. The loaded playlist then becomes the service's playlist.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Mirrors the service's playback broadcasts in the controls. Every broadcast is ignored unless
	 * this playlist is the active one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state name is missing or unknown, so the service must
				// send one of the PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Stopped resets the seek bar and time and shows the play button. The title is
					// cleared unless it already shows the no_track text.
					case Stopped:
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
					// Preparing shows the pause button before playback starts, so a second tap
					// pauses instead of starting the track again.
					case Preparing:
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
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused leaves the time text as it is and starts blinking it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so that each row's play marker
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position comes from the broadcast extra and defaults to 0, not from the
				// service.
				if (seekBar != null) {
					int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track string. A non-empty text that arrives while
				// the service is stopped clears the title instead, unless the title already shows
				// no_track.
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's replies: installs loaded or expanded playlists, asks for an
	 * expansion when nothing could be loaded, and stops the spinner when an expansion ends.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needsUpdate is worked out against the previous playlist before it is replaced,
				// because after the assignment the comparison would be made against the new one.
				boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Loaded playlists always start with repeat OFF and keep the current shuffle mode,
				// so a repeat mode chosen in the menu lasts only until the next load.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio86449_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateListAdapter();
					// Saves the playlist straight after loading it, which also passes it back to
					// the manager through setLoadedPlaylist.
					savePlaylistToDisk();
					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// As on service connection, a paused service that owns this playlist restarts
					// the blinking time.
					if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable on disk, so the playlist is built again from resources.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio86449_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateListAdapter();
					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			} else if ("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws on a status name that PlaylistStatus does not define. Only
					// ERROR_EXPANDING reacts here, because only an expansion shows the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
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
	 * Creates the adapter on the first call and afterwards only swaps its playlist. The saved
	 * scroll position is then restored, and any pending auto-play is run. Auto-play starts only if
	 * the service is stopped, or paused on another playlist, so playback already running for this
	 * playlist is not restarted.
	 */
	private void updateListAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86449));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			// autoPlayTrack is cleared even when playback was not started, so the request is not
			// retried. autoPlayFirst is cleared only in the two auto-play branches.
			autoPlayTrack = -1;
		} else if (autoPlayFirst) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayFirst = false;
	}

	/**
	 * The preferences file that setShuffleMode and setRepeatMode write to.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The playlist's mode, else the service's, else SEQUENTIAL; the toggle in onClick switches
	 * from it.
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
	 * Reads "listIndex" from this activity's own preferences and scrolls to it; 0 is used when
	 * nothing has been saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (-1). Alongside it are
	 * written the playlist's playerState name and current index. Nothing is written when there is
	 * no layout manager.
	 */
	private void saveListPosition() {
		int defaultValue = 0;
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = defaultValue;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Negative positions are ignored; any other position goes to playTrack, which checks it
	 * against the adapter.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(viewId)) {
			item = playlist.getItem(viewId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
				// The cache actions that onContextItemSelected handles, offered by the item's
				// cache record.
				addCacheMenuItems(menu, viewId, item, audioCacheService, 13, 12, 11, 19, 18);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only when the feature is enabled and hasTelephony is
			// true, the same condition setSound checks again before acting.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, viewId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
					startService(i);
					getEventName();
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
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Switches between the two modes: SEQUENTIAL becomes SHUFFLE and any other mode
				// becomes SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle
				// starts from OFF.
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
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem shareItem;
			shareItem = menu.findItem(R.id.share);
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
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent i;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.share:
				// Share text is chosen in this order: the service's now-playing text (unless it is
				// no_track) followed by the URI for link items, then the playlist's current item,
				// then the station name from stationId.
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isLink()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item1.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = getListeningText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));
				}
				i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int viewId = item.getItemId();
		if (viewId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(viewId);
				if (selectedItem != null) {
					pendingItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent i = null;
		switch (groupId) {
			// Groups 1 to 3 set a sound. The write-settings check comes first, and
			// applySoundOrRequest then handles the storage permission.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applySoundOrRequest(1, viewId);
					} else {
						requestWriteSettingsPermission(1, viewId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundOrRequest(2, viewId);
					} else {
						requestWriteSettingsPermission(2, viewId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundOrRequest(3, viewId);
					} else {
						requestWriteSettingsPermission(3, viewId);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(viewId);
						if (item2 != null) {
							String text = getListeningText(item2);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));
							}
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
				break;
			case 11:
				// Download and play when finished
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(viewId);
					// Builds a PendingIntent that plays this index of this playlist once the
					// download finishes. Nested in it is a second PendingIntent that reloads the
					// playlist file first. The download is started directly when the cache service
					// is bound, and otherwise through a DOWNLOAD intent that carries the same
					// PendingIntent.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets a new request code from IdGenerator, so it does
						// not replace an earlier pending download of another track.
						int autoDownloadRequest = IdGenerator.nextId();
						Playlist autoPlaylist = playlist;
						String title = selectedItem.title;
						i = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
						i.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", viewId);
						i.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
						if (autoPlaylist != null) {
							i.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", autoPlaylist.id);
						}
						i.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86449_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							i.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
						}
						Intent loadIntent = Radio86449_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						i.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, autoDownloadRequest, i, 0);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
							} else {
								Intent nextIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								nextIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", selectedItem.uri);
								nextIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
								nextIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(nextIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Queue a download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(viewId);
					// Live streams and items that are not downloadable are skipped. The intent
					// path is used only while the cache service is not bound.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(selectedItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancel an active download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(viewId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Both groups simply play the track at the index.
			case 14:
			case 15:
				playTrack(viewId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when this playlist owns playback and the index is its
				// current track.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(viewId)) {
					audioService.playerType = 3;
					audioService.setRestoreState(false);
					i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(viewId)) {
					audioService.playerType = 3;
					audioService.setRestoreState(false);
					i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			case 18:
				// Resets the item's saved cache progress to 0. When the item is the one the
				// service is currently on, the player is released first. The list is redrawn only
				// if something changed, which without a bound cache service happens only for the
				// current item.
				if (audioService != null && playlist != null) {
					boolean update = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(viewId)) {
						audioService.playerType = 3;
						audioService.setRestoreState(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(viewId), 0);
						}
						update = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(viewId), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete a downloaded file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(viewId);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						} else {
							audioCacheService.delete(selectedItem.uri);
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
	 * Below Android M writing system settings needs no grant, so it always returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * makes this false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Keeps the requested action and index, then asks the user before opening the system
	 * write-settings screen with request code 50. onActivityResult picks the request up from
	 * there. Refusing or cancelling clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int actionId, final int position) {
		pendingRequestCode = actionId;
		pendingPosition = position;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				}
		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the settings screen continues the saved request only if writing is now
		// allowed; otherwise the pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					applySoundOrRequest(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With storage permission granted, the sound is set at once and the pair is cleared. Otherwise
	 * the permission is requested with the action id itself as request code, so that
	 * onRequestPermissionsResult can map 1, 2 or 3 back to a sound type and take the index from
	 * pendingPosition. A rationale dialog comes first when the platform asks for one.
	 */
	private void applySoundOrRequest(final int actionId, final int position) {
		pendingRequestCode = actionId;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (actionId) {
				case 1:
					setSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(
						message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio86449.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in order that storage is mounted, that there is a playlist, that the index holds an
	 * item, that the item is not a live stream, and that a ringtone has telephony; each failure
	 * shows its own toast. The item and the playlist folder then go to SetRingtoneService, which
	 * performs the change.
	 */
	private void setSound(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent i;
		i = new Intent(this, SetRingtoneService.class);
		i.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(i);
	}

	/**
	 * Maps the three supported types to display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(id);
	}

	/**
	 * False for a null URL or one equal to lastBadHtml, true otherwise.
	 */
	private boolean isNewUrl(String url) {
		if (url == null || url.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Posts to the handler before touching dialogs and fields, so the listener may call it from
	 * another thread. The progress dialog is removed and the trackInfo fields are filled; the
	 * station title is appended after two line separators and the listener counts go into
	 * trackInfoShoutcast. Artist, album and year are cleared. A null info, or the
	 * StationInfo.empty() instance, leaves the title alone and no listener text.
	 */
	private void showTrackInfo(final AudioItem item, final StationInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					if (info != null && info != StationInfo.empty()) {
						String trackTitle;
						String nl = System.getProperty("line.separator");
						if (info.getTitle().length() > 0) {
							trackTitle = item.title + nl + nl + info.getTitle();
						} else {
							trackTitle = item.title;
						}
						trackInfoTitle = trackTitle;
						// A non-zero status reads as online and zero as offline.
						String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
						String current =  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl;
						String peak = getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
						String max = getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
						shoutcast = status + current + peak + max + bitrate;
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					String description = item.description;
					trackInfoDescription = description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewUrl(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						//
						// Cancel pressed, so reset
						//
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String title = null;
					// A null or empty title both lead to the track_has_no_title text: a null
					// passes through as null and an empty string leaves title unset.
					if (trackInfoTitle == null || trackInfoTitle.length() != 0) {
						title = trackInfoTitle;
					}
					if (title == null) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are hidden together when its field is
				// null or empty, so a dialog reused from an earlier track does not keep old
				// sections.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so that it runs after layout, when the
							// description has a height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			case 3:
				if (pendingItem == null) {
					//
					// Something bad must have happened, and the reference to an
					//    item was lost
					//
					if (handler != null) {
						handler.post(new TrackInfoErrorRunnable(this));
					}
					return;
				} else {
					final AudioItem item = pendingItem;
					// Live streams are queried over the network with StreamInfoTask. Assets are
					// read from a file descriptor and other items through UrlInfoTask. Each task
					// is kept in infoTask so that it can be cancelled.
					if (item.type.isLiveStream()) {
						//
						// Metadata comes from the stream's server; a URL that
						//    already failed is not asked again
						//
						if (!isNewUrl(item.uri)) {
							showTrackInfo(item, StationInfo.empty());
							return;
						}
						pendingItem = item;
						StreamInfoTask.DownloadListener callback = new TrackInfoDownloadListener(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(item.uri);
					} else {
						//
						// Metadata comes from the audio file
						//
						pendingItem = item;
						TrackInfoCallback receiver = new TrackInfoReadyCallback(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(receiver);
							infoTask = task;
							try {
								String fileName = item.uri;
								String folderName = playlist != null ? playlist.folder : null;
								// An asset path is prefixed with the playlist folder when one is
								// set; for example folder "music" and URI "a.mp3" open
								// "music/a.mp3".
								if (folderName != null && !"".equals(folderName)) {
									fileName = folderName + "/" + fileName;
								}
								AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
								task.execute(fileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new TrackInfoFallbackRunnable(this, item));
								}
							}
						} else {
							UrlInfoTask task = new UrlInfoTask(receiver);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs in the background on each cache connection and reconciles every playlist item's cache
	 * record with the files on disk and with the service's playback state. It returns whether any
	 * record changed, so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Radio86449 radio;

		@Override
		protected Boolean doInBackground(Object... values) {
			boolean shouldRefreshList = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				// The two flags come from NetworkState's caching and pre-caching switches. Without
				// caching, every completed or downloaded record is reset.
				boolean connectViaWifi = NetworkState.isCachingEnabled();
				boolean connectViaMobile = NetworkState.isPreCachingEnabled();
				boolean samePlaylist;
				AudioItem currentItem;
				if (radio.audioService != null) {
					samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// The current item counts only when the service plays this playlist; otherwise
					// the empty item matches nothing.
					if (samePlaylist) {
						currentItem = radio.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isCurrentItem = item.isSameTrack(currentItem);
						if (radio.audioCacheService.contains(url)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(url);
							// A record marked cached loses that mark when caching is off or its
							// file is missing. A DOWNLOADED record becomes complete when caching
							// is on and its file exists, and goes back to NONE otherwise.
							if (cacheItem.cached) {
								if (!connectViaWifi || !radio.isCachedFileAvailable(cacheItem.fileName)) {
									radio.audioCacheService.setComplete(url, false);
									shouldRefreshList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (!connectViaWifi || !radio.isCachedFileAvailable(cacheItem.fileName)) {
									radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								} else {
									radio.audioCacheService.setComplete(url, true);
								}
								shouldRefreshList = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED downloads start only when pre-caching is enabled. PLAYING or
							// STREAMING marks left on items other than the current one become
							// STOPPED.
							if (connectViaMobile && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									radio.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
								radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
								shouldRefreshList = true;
							}
						}
						// The current item's record follows the service: STREAMING or PLAYING
						// while it plays, PAUSED while it is paused, and no change when it is
						// stopped.
						if (samePlaylist && isCurrentItem) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming()) {
									radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
								} else {
									radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								shouldRefreshList = true;
							} else if (radio.audioService.isPaused()) {
								radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								shouldRefreshList = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file reconciliation runs, and
					// playback marks are left as they are.
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (radio.audioCacheService.contains(url)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								if (connectViaWifi && radio.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								radio.audioCacheService.setComplete(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (!connectViaWifi || !radio.isCachedFileAvailable(cacheItem.fileName)) {
									radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								} else {
									radio.audioCacheService.setComplete(url, true);
								}
							}
							shouldRefreshList = true;
						}
					}
				}
			}
			return shouldRefreshList;
		}

		@Override
		protected void onPostExecute(Boolean shouldRefreshList) {
			// A task cancelled in onStop does not touch the list.
			if (!isCancelled() && shouldRefreshList && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker with this activity and "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio86449_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			if(viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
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
		boolean gettingTrackInfo = false;
		if (stationId == -1) {
			stationId = StationNameResolver.getDefaultStationId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent startIntent = getIntent();
		if (startIntent != null && savedInstanceState == null) {
			// The auto-play extra is read only on a fresh start, so recreating the activity does
			// not play the track again.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Radio86449_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio86449_track_types, R.array.Radio86449_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The normal maximum age is one day. It becomes 0 while track info is being shown
				// or fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? TimeUnit.DAYS.toMillis(1) : 0L);
			} else {
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays and shown at once; no manager round-trip is needed.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_KEY;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Radio86449_track_files,
						R.array.Radio86449_track_titles,
						R.array.Radio86449_track_descriptions,
						R.array.Radio86449_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				updateListAdapter();
			}
		} else {
			// Only a fresh start recomputes the flags; after recreation the restored values stand.
			if (savedInstanceState == null) {
				//
				// Playlist is loading and was not previously created
				//
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio86449_track_types, R.array.Radio86449_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio86449_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyTheme use the toolbar theme colours until onToolbarSwatchReady supplies
		// better ones.
		applyTheme(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio86449_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissing the dialog runs the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener)
				.setNegativeButton(android.R.string.no, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onToolbarSwatchReady(int darkColor, int bodyTextColor) {
		if (darkColor != -1) {
			toolbarColor = darkColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resetContentAd();
			PlaylistStatus status = Radio86449_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Load the playlist if it's less than one day old
				loadPlaylist(TimeUnit.DAYS.toMillis(1));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position so that updateListAdapter can restore it.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			//
			// Save the scroll position in the description (if showing)
			//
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent i = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
			i.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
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
			IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio86449_PlaylistManager.isSaving(this)) {
			savePlaylistToDisk();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Listener for StreamInfoTask. It records the returned text when the status is -3 or -1, and
	 * passes station info to showTrackInfo, which moves the work onto the handler.
	 */
	static final class TrackInfoDownloadListener
		implements StreamInfoTask.DownloadListener
	{
		private final Radio86449 owner;
		private final AudioItem item;

		TrackInfoDownloadListener(Radio86449 radio86449, AudioItem audioitem)
		{
			owner = radio86449;
			item = audioitem;
		}

		@Override
		public final void onResult(String html, int status)
		{
			if ((status == -3) || (status == -1))
				owner.lastBadHtml = html;
		}

		@Override
		public final void onStationInfo(StationInfo stationInfo)
		{
			owner.showTrackInfo(item, stationInfo);
		}
	}

	/**
	 * Receives metadata read from an asset or URL and fills the dialog fields from it. A null
	 * metadata leaves artist, album and year empty, and the title and description always come from
	 * the item.
	 */
	static final class TrackInfoReadyCallback
		implements TrackInfoCallback
	{
		private final Radio86449 owner;
		private final AudioItem item;

		TrackInfoReadyCallback(Radio86449 radio86449, AudioItem audioitem)
		{
			owner = radio86449;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo metadata)
		{
			// The progress dialog is removed and pendingItem cleared first, so that a later
			// recreation does not start the fetch again.
			owner.removeDialog(3);
			owner.pendingItem = null;
			owner.infoTask = null;
			owner.trackInfoTitle = item.title;
			if (metadata != null)
			{
				owner.trackInfoArtist = metadata.artist;
				owner.trackInfoAlbum = metadata.album;
				owner.trackInfoYear = metadata.year;
			}
			else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			// showDialog prepares the dialog, which fills its views from the fields.
			owner.showDialog(2);
		}
	}

	/**
	 * Posted when an asset cannot be opened. It shows the track info dialog with only the item's
	 * title and description, in the same way as a metadata result with null metadata.
	 */
	static final class TrackInfoFallbackRunnable
		implements Runnable
	{
		private final Radio86449 owner;
		private final AudioItem item;

		TrackInfoFallbackRunnable(Radio86449 radio86449, AudioItem audioitem)
		{
			owner = radio86449;
			item = audioitem;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			owner.pendingItem = null;
			owner.infoTask = null;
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
	}

	/**
	 * Posted when dialog 3 is prepared without a pendingItem. It removes the progress dialog and
	 * reports that track info could not be fetched.
	 */
	static final class TrackInfoErrorRunnable
		implements Runnable
	{
		private final Radio86449 owner;

		TrackInfoErrorRunnable(Radio86449 radio86449)
		{
			owner = radio86449;
		}

		@Override
		public final void run()
		{
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
