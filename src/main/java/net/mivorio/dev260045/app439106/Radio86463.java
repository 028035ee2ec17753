/*
 * Runs a radio screen that lists a playlist in a RecyclerView, drives playback through a bound
 * AudioService and keeps cache records in step through a bound AudioCacheService. When the track
 * resources can be expanded, the playlist is not built here: load, expand and save requests go to
 * Radio86463_PlaylistManager as service intents, and the results come back as local broadcasts
 * that PlaylistManagerReceiver turns into the shared playlist field. Otherwise onCreate builds the
 * list straight from resource arrays. onStart binds both services and registers three receivers,
 * and onStop undoes all of it, so callbacks between those points may see audioService or
 * audioCacheService still unset. The service connection callbacks apply any pending auto-play and
 * start CacheSyncTask. Context menu groups route to ringtone setting, which may first need
 * permission, to sharing, to track info dialogs and to cache downloads.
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

import net.mivorio.dev260045.app439106.Playlist.ExpandMode;
import net.mivorio.dev260045.app439106.Playlist.RepeatMode;

public class Radio86463 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener{
	/**
	 * Static, so it is shared by every instance of this activity; it is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not chosen yet; onCreate fills it from StationNameResolver, and both share paths
	 * use it to name the station when no track text is available.
	 */
	int themeIndex = -1;
	/**
	 * Together with pendingRingtoneType, carries a sound request across permission dialogs and
	 * results: this holds the sound type (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRingtoneType holds the playlist position. -1 in both means nothing is pending, and
	 * every exit path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int themeColor = 0xDFFFFFFF;
	private int themeAccentColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so onStart and playTrack do not bind twice while the connection is
	 * still on its way; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	/**
	 * These flags decide both whether onCreateItemContextMenu adds the sound and share entries and
	 * whether onContextItemSelected acts on them.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	private boolean showShareItem = true;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	private boolean blinkState = false;
	private String statusText;
	/**
	 * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks
	 * while playback is paused. stopBlinking stops the timer and forces the view visible, so it
	 * never stays hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Created with no Looper argument, so it posts to the thread that builds the activity. The
	 * track info code uses it to run dialog work after callbacks.
	 */
	private final Handler uiHandler = new Handler();
	private boolean cacheBound, retainedForConfigChange;
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra. It is read only on a fresh
	 * launch, and updateAdapter or onServiceConnected consumes it once and sets it back to -1.
	 */
	private int autoPlayTrackIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed.
	 * onCreateOptionsMenu replays it, and it survives recreation through the saved bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * playlistExpandable means the list comes from the playlist manager and is saved on stop.
	 * needRefreshAction keeps the refresh menu item. autoPlayPending asks for track 0 to start
	 * once both the playlist and the service are ready.
	 */
	private boolean playlistExpandable, autoPlayPending, needRefreshAction;
	private CacheLoader infoCallback;
	private static boolean firstLaunch = true;
	private int toolbarColor;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheTask;

	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Values shown by the track info dialog (id 2). They are saved in onSaveInstanceState so the
	 * dialog can be shown again with the same text after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched while the spinner dialog (id 3) is up. It is saved so
	 * that onCreate can tell a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared against a stream URL by isNewTrack; it is restored from the bundle and otherwise
	 * only read in this class.
	 */
	volatile String lastBadHtml;

	@Override
	protected void onRestart() {
		// When the list is expandable, the manager's stored status picks the refresh path:
		// EXPANDED rebuilds the list from resources, and SAVED reloads the saved file if it is at
		// most 86,400,000 ms (one day) old.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resetContentAd();
			PlaylistStatus status = Radio86463_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	private static String getEventName() {
		String activityName = "Radio";
		// "Radio" lower-cased with a suffix gives "radio_event".
		return activityName.toLowerCase() + "_event";
	}

	/**
	 * The intent carries only the file name. The playlist itself is handed over beforehand through
	 * the static setLoadedPlaylist, so that call must come before startService.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.action.SAVE", null, this, Radio86463_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86463_playlist.json");
		Radio86463_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	/**
	 * maxAge is sent as the MAX_AGE_MILLISECS extra; onCreate passes 0 when a track info dialog is
	 * showing or pending, otherwise one day. The result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter falls through to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.action.LOAD", null, this, Radio86463_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86463_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * Stores a template playlist with the same path, id and modes as the resource branch of
	 * onCreate, then sends the four resource array ids so the manager can fill it.
	 * SAVE_AFTER_EXPANDING asks it to write the result to the same JSON file. The spinner started
	 * at the end is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86463_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		
		builder.path = "Radio86463/radio_playlist_20";
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = RepeatMode.OFF;
	
		// The class name is the id that every playlist built in this class shares.
		builder.id = this.getClass().getName();

		Radio86463_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86463_track_files);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86463_track_titles);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86463_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86463_track_types);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86463_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and reused afterwards, with only its playlist
	 * swapped. The auto-play logic below runs only once the playlist exists and the service is
	 * bound.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter a = recyclerView.getAdapter();
		if (a == null) {
			a = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86463);
			recyclerView.setAdapter(a);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) a;
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null) {
			if (audioService != null) {
				// An explicit index wins over autoPlayPending. It starts only if the service is
				// stopped, or paused on a different list, so a paused track of this same list is
				// not restarted. Either way the index is used up.
				if (autoPlayTrackIndex >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
				}
				else {
					if (!autoPlayPending) {
						return;
					}
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				}
				// Reached only with the service present. If the service is not bound yet, both
				// requests stay set for onServiceConnected to handle.
				autoPlayPending = false;
			}
		}
	}

	private void restoreScrollPosition() {
		// getPreferences is the activity's own file, so this position is separate from the play
		// modes kept in getAudioPreferences; 0 is the default when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The playlist's order, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.shuffleMode;
			}
			else if (audioService != null) {
				order = audioService.getShuffleMode();
			}
			else {
				order = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Writes the order to this activity's playlist and to the service's playlist, which may be the
	 * same object, then persists it as PLAYLIST_MODE. The menu paths pass null for message, so
	 * only the indicator button shows a toast.
	 */
	private void setPlayOrder(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously, so the mode is on disk before the method returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Mirrors setPlayOrder, but the service side goes through setRepeatMode rather than the field,
	 * and the value is stored as REPEAT_MODE.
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

	private SharedPreferences getAudioPreferences() {
		// A fixed file name, unlike getPreferences, which is named per activity, so the shuffle
		// and repeat modes saved here are shared with any code that opens the same file.
		return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row. NO_POSITION, for example with an empty list or no
			// row fully on screen, is stored as 0 so restoreScrollPosition always gets a valid
			// start.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound and holds a list that isSameAs this one. Most UI
		// updates and all AudioServiceReceiver handling depend on this check.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The playlist cursor moves first, and the item is then looked up through the adapter; with no
	 * adapter or no item nothing is started. The play action goes out through startService, so
	 * playback continues after this activity unbinds.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter a = recyclerView.getAdapter();
		AudioItem item;
		if (a != null) {
			AudioListAdapter adapter = (AudioListAdapter) a;
			item = (AudioItem) adapter.getItem(position);
		}
		else {
			item = null;
		}
		if (item == null) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setRestoreState(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes the next updatePlaybackUi read the title from the
			// service again, because that method sets the title only when trackTitleView is null.
			trackTitleView = null;
			// If the connection was lost, binding again lets onServiceConnected refresh the UI.
			// When bound, the refresh happens now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * whichType also serves as the permission request code, so onRequestPermissionsResult can map
	 * the answer back to a sound type. For example, with whichType 2 and itemPosition 5 and the
	 * permission already granted, this calls setAsSound(5, TYPE_NOTIFICATION) at once and clears
	 * the pending pair.
	 */
	private void setSoundWithPermission(int whichType, int itemPosition) {
		pendingRequestCode = whichType;
		pendingRingtoneType = itemPosition;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes first when the system says one should be shown. Its No
			// button and a cancel both drop the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio86463.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichType);
			}
		}
		else {
			switch (whichType) {
                case 1:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index is
	 * valid, that the item is not a live stream, and that a ringtone goes only to a device with a
	 * phone radio. Any failure shows a toast and stops. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int itemPosition, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemPosition)) {
					item = playlist.getItem(itemPosition);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, net.mivorio.dev260045.app439106.SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Explains the request, then on Yes opens the system write-settings screen for this package
	 * with request code 50. onActivityResult picks up code 50 and resumes with the pending type
	 * and position.
	 */
	private void requestWriteSettings(final int whichType, final int itemPosition) {
		pendingRequestCode = whichType;
		pendingRingtoneType = itemPosition;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				}
		);
	}

	/**
	 * Before API 23 (M) the permission is granted at install, so the answer is true without a
	 * check.
	 */
	private boolean canWriteSettings() {
		boolean retVal = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}
		return retVal;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE counts as not a phone. If TelephonyManager is
	 * unavailable, the method assumes a phone.
	 */
	private boolean isPhone() {
		boolean retVal = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			retVal = (type != TelephonyManager.PHONE_TYPE_NONE);

		}
		return retVal;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers Back and touches outside
	 * the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, okListener)
				.setNegativeButton(android.R.string.no, okListener)
				.setOnCancelListener(cancelListener);

		Dialog dialog = builder.create();
		dialog.show();
	}

	// Moves the service over to the newly loaded playlist, keeping its current track where possible.
	private void applyLoadedPlaylist(Playlist newPlaylist) {
		// At both call sites newPlaylist is already the playlist field, so hasSameContent compares
		// the service's list with the incoming one. If the contents differ and the service holds a
		// different list, the method returns and that other playback is left alone.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.hasSameContent(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is reused if it still points at the service's current
					// item. Otherwise the item is searched for, first by identity and then by uri.
					// For example, if the service is at 3 and item 3 is still current, the new
					// list is set to index 3 when that index is valid there.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so both agree before the
				// service switches to it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Expanding the refresh action view shows the progress indicator. If the menu has not been
	 * created yet, the request is kept in progressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio86463_activity_title);

		// The stub inflates the radio controls layout. If inflation yields nothing, the stub is
		// hidden so that no empty space is left.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(0xffffffff);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not already held, and each one routes clicks to
		// onClick.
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

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = StationNameResolver.getDefaultStationId(this);
		}
		// startInfoAfterLoaded notes that a track info fetch was running when the activity was
		// destroyed; it makes the playlist load use a max age of 0.
		boolean startInfoAfterLoaded = false, bundleSaved = (savedInstanceState != null);
		if (bundleSaved) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				startInfoAfterLoaded = true;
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
				// Puts the last status line back before any service broadcast arrives.
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreation after rotation does
		// not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from the saved file, and its
		// result broadcast later fills the adapter. A list that cannot be expanded is built from
		// the resource arrays and shown at once.
		if (!Radio86463_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio86463_track_types, R.array.Radio86463_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || startInfoAfterLoaded ? 0 : 86400000);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio86463/radio_playlist_20";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio86463_track_files, R.array.Radio86463_track_titles, R.array.Radio86463_track_descriptions, R.array.Radio86463_track_types);
				resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlayOrder();
				resourceBuilder.repeatMode = RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName();

				playlist = resourceBuilder.build();
				updateAdapter();
			}
		}
		else {
			// The manager is busy, so its broadcast will deliver the list later. The flags are
			// recomputed only on a fresh launch, since a restored bundle already holds them, and
			// the spinner is shown again if an expansion is running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio86463_track_types, R.array.Radio86463_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio86463_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Route the hardware volume buttons to the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load/display the content ad if applicable.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to read the colors from the toolbar theme.
		applyThemeColor(-1);
	}

	private void updatePlayPauseButtons(boolean switchToPause) {
		// The pause button is shown only when asked for and the service is playing this list. For
		// example, with the service playing another list, passing true still shows play.
		boolean  matchesService = switchToPause && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			 playButton.setVisibility(matchesService ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(matchesService ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * -1 means take the color from the toolbar theme attribute; if that attribute is missing,
	 * themeColor keeps its previous value. Because -1 is also the int for opaque white, passing
	 * that color takes the theme path. The accent is the theme's secondary text color, and the
	 * main color tints the three buttons and both text views.
	 */
	private void applyThemeColor(int overrideColor) {
		if (overrideColor == -1) {
			int res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (res != 0) {
				overrideColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, res));
				themeColor = overrideColor;
			}
		}
		else {
			themeColor = overrideColor;
		}
		this.themeAccentColor = themeColor;
		int res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (res != 0) {
			this.themeAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, res), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(themeColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is saved in the bundle and compared with the no_track string by the
		// receivers, so it must follow every title change.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int anotherColor) {
		// A swatch of -1 leaves the controls background unchanged, and the second color then
		// decides the tint, with -1 again meaning the theme color.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
			if (l != null) {
				l.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(anotherColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is read again on each start, so preference changes take effect after
		// returning to this screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind intent carries the START action and player type. BIND_AUTO_CREATE creates the
		// service if it is not running, and onServiceConnected finishes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if absent, and onStop sets them back to null.
		// LocalBroadcastManager delivers only broadcasts sent within this process.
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
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the UI straight away when the service is still bound from earlier; otherwise
		// it does nothing until onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only when the manager is not already saving or expanding, so two
		// writes to the JSON file do not overlap.
		if (playlistExpandable && !Radio86463_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Cancelling makes the sync loop stop at its next isCancelled check, and onPostExecute
		// then skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the service, if applicable.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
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
		// Dropping the views makes the next start look them up again. A null trackTitleView also
		// lets updatePlaybackUi reload the title.
		this.trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Stops any running info fetch so its callback does not try to show a dialog after the
		// activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Callbacks for the audio cache service binding.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder hands the service out through its reference. The current cache file is
			// set, the per-activity cache file is merged in, and a new CacheSyncTask then checks
			// each track against disk.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.reference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio86463_cache.dat");

			cacheTask = new CacheSyncTask();
			cacheTask.radio = Radio86463.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			infoCallback = null;
		}
	};

	/**
	 * Defines callbacks for the service binding, passed to bindService()
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// After binding, the UI is refreshed and the time starts blinking if this list is
			// paused.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;

			updatePlaybackUi();

			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				// A service with no list, or an empty one, gets this one. If the service already
				// holds the same list, the activity adopts the service's instance so both share
				// one object with one current index and state.
				if ((p == null) || (p.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setRestoreState(false);
				}
				else if (playlist.isSameAs(p)) {
					playlist = p;
					audioService.playerType = 3;
					audioService.setRestoreState(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(p);
					}
				}
				// An explicit auto-play index wins over autoPlayPending, and both are cleared once
				// used.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
                    autoPlayPending = false;
				}

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	// The BroadcastReceiver that tracks broadcast messages from the SetRingtoneService
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

			if ("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	};

	// The BroadcastReceiver that tracks broadcast messages from the PlaylistManager
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Whether the lists match is decided before the swap. It is false with no service or
			// when the service holds another list; a service with no list counts as matching.
			if ("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistsEquivalent = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					playlistsEquivalent = false;
				}
				// The repeat mode is always reset to OFF and the play order comes from getPlayOrder,
				// whatever the saved list held.
				Playlist.RepeatMode repeatMode = RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist p = Radio86463_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    updateAdapter();
                    // The loaded list is written back to the same file once the modes are applied.
                    savePlaylistToFile();
                    if (playlistsEquivalent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
			} else if ("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a load, but without saving here, since the expand request
				// already asked the manager to save. The spinner stops even when no playlist came
				// back.
				boolean playlistsEquivalent = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
					playlistsEquivalent = false;
				}
				Playlist.RepeatMode repeatMode = RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayOrder();
				Playlist p = Radio86463_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    updateAdapter();
                    if (playlistsEquivalent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
				stopRefreshAnimation();
			} else if ("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// The extra names a PlaylistStatus constant; valueOf throws
					// IllegalArgumentException for any other name. Only ERROR_EXPANDING stops the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
					}
				}
			}
		}
	};

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws, so callers
	 * must pass one of those three.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}
	/**
	 * Works only when the service is playing this list. A position of -1 is shown as 0:00, and
	 * while playing, progressUpdater is queued to run after 1000 ms.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingCurrentPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					// The title is taken from the service only when the cached view is null, so a
					// title set by a broadcast is not replaced here.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service is playing and stops once it is not. It
	 * posts on the seek bar when there is one, otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}

			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys must match those read in onCreate, including the odd LastBad7Html name. The dialog
		// scroll offset is read only while the info dialog is showing, and otherwise the last
		// stored value is not written.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View tiv = trackInfoView.findViewById(R.id.scrollview);
				if (tiv != null) {
					trackInfoScrollY = tiv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen opened in requestWriteSettings. If
		// the user granted it, the saved sound request runs again; otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
					setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause gives restoreScrollPosition a position to use after recreation or
		// refresh.
		saveListPosition();
		retainedForConfigChange = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the spinner stops the fetch and forgets the item. removeDialog makes
				// the next showDialog(3) build a fresh dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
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
				// Each optional section, made of heading, line and text, is shown only for a
				// non-empty value and hidden otherwise. Title falls back to the track_has_no_title
				// string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						tv.setText(text);
					}
					View heading, line;
					TextView ti;

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					ti = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (ti != null) {
							ti.setText(trackInfoArtist);
							ti.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (ti != null) {
							ti.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					ti = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (ti != null) {
							ti.setText(trackInfoAlbum);
							ti.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (ti != null) {
							ti.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					ti = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (ti != null) {
							ti.setText(trackInfoYear);
							ti.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (ti != null) {
							ti.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					ti = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (ti != null) {
							ti.setText(trackInfoShoutcast);
							ti.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (ti != null) {
							ti.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					ti = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (ti != null) {
							ti.setText(trackInfoDescription);
							ti.setVisibility(View.VISIBLE);

							// Posting delays the scroll until after layout, so the saved offset
							// from trackInfoScrollY is applied to the filled text.
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								sv.post(new Runnable() {
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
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
						if (ti != null) {
							ti.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Each time the spinner is prepared, a fetch starts. A live stream whose uri
				// differs from lastBadHtml gets a StreamInfoTask; a stream equal to it goes
				// straight to showTrackInfo with empty station info.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						if (isNewTrack(trackItem.uri)) {
							pendingTrackItem = trackItem;
							StreamInfoTask streamTask = new StreamInfoTask(new Radio86463DownloadListener(this, trackItem));
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{trackItem.uri});
						} else {
							showTrackInfo(trackItem, StationInfo.empty());
						}
					} else {
						pendingTrackItem = trackItem;
						TrackInfoCallback callback = new Radio86463TrackInfoCallback(this, trackItem);
						// Assets are opened under the playlist folder when one is set; for example
						// folder "music" and uri "a.mp3" open "music/a.mp3". If opening fails, the
						// info is shown without metadata.
						if (trackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String url = trackItem.uri;
								String confFolder = (playlist != null) ? playlist.folder : null;
								if ((confFolder != null) && !"".equals(confFolder)) {
									url = confFolder + "/" + url;
								}
								AssetFileDescriptor afd = getAssets().openFd(url);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Radio86463ShowInfoRunnable(Radio86463.this, trackItem));
								}
							}
						} else {
							UrlInfoTask urlTask = new UrlInfoTask(callback);
							trackInfoTask = urlTask;
							urlTask.execute(new String[]{trackItem.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch, so the spinner is removed, with
					// an error toast, on the next pass of the loop.
					if (uiHandler != null) {
						uiHandler.post(new Radio86463ErrorRunnable(Radio86463.this));
					}
				}
				break;
		}
	}

	void showTrackInfo(AudioItem itemr, StationInfo istationInfo) {
		final AudioItem item = itemr;
		final StationInfo stationInfo = istationInfo;

		// Clears the fetch state at once. The dialog changes are posted to the UI handler because
		// this can be called from task callbacks.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String title;
					if (stationInfo != null && stationInfo != StationInfo.empty()) {

						String shoutcast;
						String EOL = System.getProperty("line.separator");
						title = item.title;
						// With station info, the title gets two line separators and the station
						// title. The status line reads online for any non-zero status, followed by
						// the listener counts and the bitrate. Artist, album and year are emptied,
						// so onPrepareDialog hides those sections.
						if (stationInfo.getTitle().length() > 0) {
							title += EOL + EOL + stationInfo.getTitle();
						}
						shoutcast = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL;
						shoutcast += getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + EOL;
						shoutcast += getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + EOL;
						shoutcast += getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + EOL;
						shoutcast += getString(R.string.metadata_bitrate, stationInfo.bitrate);

						trackInfoTitle = title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = shoutcast;
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);
					} else {
						title = item.title;
						trackInfoTitle = title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);
					}
					isNewTrack(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true only for a non-null url different from lastBadHtml. A null url gives false, and
	 * with lastBadHtml null any non-null url gives true.
	 */
	private boolean isNewTrack(String url) {
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				// One Toast is reused, so quick toggles replace the text instead of queuing
				// several toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed entirely.
		if (showShareItem) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed and is held so the spinner can expand it. A
		// spinner requested before the menu existed starts here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds "title (artist, album, year)", leaving out missing parts, and adds the uri for link
	 * items; with no title, the uri alone is used. For example, title "Song", no artist, album
	 * "LP", year "1999" gives "Song (LP, 1999)" inside the listening_to text.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				trackName = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistAvail = ((artist != null) && (artist.length() > 0));
				boolean albumAvail = ((album != null) && (album.length() > 0));
				boolean yearAvail = ((year != null) && (year.length() > 0));
				if (artistAvail || albumAvail || yearAvail) {
					trackName += " (";
					if (artistAvail) {
						trackName += artist;
						if (albumAvail) {
							trackName += ", " + album;
						}
						if (yearAvail) {
							trackName += ", " + year;
						}
					}
					else {
						if (albumAvail) {
							trackName += album;
							if (yearAvail) {
								trackName += ", " + year;
							}
						}
						else if (yearAvail) {
							trackName += year;
						}
					}
					trackName += ")";
				}
				if (item.isLink()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					trackName = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this list to the service and starts the current index, or 0 without a
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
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
				// While the service plays this list, Previous and Next go to the service.
				// Otherwise they only move the playlist cursor and redraw the rows.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				// Each press moves the repeat mode one step through the cycle OFF, ONE_TRACK,
				// ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Saves the scroll position first, so the rebuilt list can return to it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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

			case R.id.share:
				String shareInfo = "";
				// Prefers the service's now-playing text, unless it equals the no_track string,
				// and adds the uri for link items. Without a current service track, it describes
				// the playlist's current item. If both are empty, the station name is shared.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String trackName = audioService.getNowPlayingText();
					if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
						shareInfo = getString(R.string.listening_to, trackName);
					}
					AudioItem it = audioService.getCurrentItem();
					if ((it != null) && it.isLink()) {
						if (shareInfo.length() > 0) {
							shareInfo += " ";
						}
						shareInfo += it.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareInfo = describeTrack(playlist.getCurrentItem());
				}
				if (shareInfo.length() == 0)
				{
					shareInfo = getString(R.string.listening_to, StationNameResolver.getStationName(this, themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
				startActivity(intent);
				handled = true;
				break;

			// The shuffle items leave handled false, so these selections also reach
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio86463.this, audioService.getClass()));
				}
				handled = true;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio86463_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		// Request codes are the sound types that setSoundWithPermission passes on. A denied or
		// cancelled request does nothing, and the pending pair is cleared after any code,
		// including the default one.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Runs off the UI thread and reads the activity's fields through radio, checking each track's
	 * cache record against the file on disk. A record marked cached becomes incomplete when its
	 * file is missing or caching is off. A DOWNLOADED record becomes complete when the file exists
	 * and NONE otherwise. With the service bound, records also follow its playback.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio86463 radio;

		@Override
		protected final Object doInBackground(Object[] paramArrayOfParams) {
			boolean changed = false;
			if ((radio.playlist != null) && (radio.audioCacheService != null)) {
				// These names do not match the calls they read: the first is whether caching is on
				// and the second whether queued tracks are downloaded ahead.
				boolean prefersCacheMusic = NetworkState.isCachingEnabled();
				boolean prefersOfflineMode = NetworkState.isPreCachingEnabled();
				if (radio.audioService != null) {
					boolean playlistsEquivalent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentTrack = playlistsEquivalent ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentItem = item.isSameTrack(currentTrack);
							if (radio.audioCacheService.contains(url)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (prefersCacheMusic) {
										if ((radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											File destFile = new File(radio.audioCacheService.getDirectory(), cacheItem.fileName);
											if (destFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										radio.audioCacheService.setComplete(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (prefersCacheMusic) {
										if ((radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											File destFile = new File(radio.audioCacheService.getDirectory(), cacheItem.fileName);
											if (destFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										radio.audioCacheService.setComplete(url, true);
									} else {
										radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With pre-caching on, queued downloadable non-stream tracks start
								// downloading. PLAYING or STREAMING records for any track other
								// than the service's current one are set back to STOPPED.
								if (prefersOfflineMode && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.download(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playlistsEquivalent || !currentItem)) {
									radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED to
							// match the service. A stopped service leaves the record as it is.
							if (playlistsEquivalent && currentItem) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the service, only the cached and DOWNLOADED checks against disk run.
					int trackCount = radio.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (radio.audioCacheService.contains(url)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean fileExists = false;
									if (prefersCacheMusic) {
										if ((radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											File destFile = new File(radio.audioCacheService.getDirectory(), cacheItem.fileName);
											if (destFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (!fileExists) {
										radio.audioCacheService.setComplete(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = false;
									if (prefersCacheMusic) {
										if ((radio.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											File destFile = new File(radio.audioCacheService.getDirectory(), cacheItem.fileName);
											if (destFile.exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										radio.audioCacheService.setComplete(url, true);
									} else {
										radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object paramAnonymousObject) {
			Boolean changed = (Boolean)paramAnonymousObject;
			// Runs on the UI thread and redraws the rows only if the task was not cancelled and a
			// record changed.
			if ((!isCancelled()) && (changed) && (radio.recyclerView != null)) {
				RecyclerView.Adapter a = radio.recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onItemClick(int itemPosition) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (itemPosition < 0) {
			return;
		}
		playTrack(itemPosition);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		boolean showRingtone, showNotificationSound, showAlarmSound;
		if (playlist != null) {
			if (!playlist.isValidIndex(itemIndex)) {
				return;
			}
			AudioItem menuTarget = playlist.getItem(itemIndex);
			if (menuTarget != null) {
				String menuTitle = menuTarget.title;
				menu.setHeaderTitle(menuTitle);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
				// The cache actions that onContextItemSelected handles, offered by the item's
				// cache record.
				addCacheMenuItems(menu, itemIndex, menuTarget, audioCacheService, 13, 12, 11, 19, 18);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			showRingtone = allowRingtone;
			showNotificationSound = allowNotificationSound;
			showAlarmSound = allowAlarmSound;
            if (showRingtone && isPhone()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationSound) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
            if (showAlarmSound) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		Intent intent = null;
		boolean eventReported = false;
		// Entries without an item id go straight to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
            case 1:
                // A sound request first needs the system write-settings permission, then the
                // storage permission checked in setSoundWithPermission.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (allowShare) {
                    int errorResId = -1;
                    if (playlist != null) {
                        AudioItem clicked = playlist.getItem(itemId);
                        if (clicked != null) {
                            String shareInfo = describeTrack(clicked);
                            if (shareInfo.length() == 0) {
                                shareInfo = getString(R.string.listening_to, StationNameResolver.getStationName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 16:
                // Pause (16) and stop (17) act only on the current item of a list the service is
                // playing; anything else breaks out and still returns true.
                if ((audioService != null) && (playlist != null)) {
                    if (!isPlayingCurrentPlaylist() || !playlist.isCurrent(itemId)) {
                        break;
                    }
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);

                    startService(new Intent(audioService.getPauseAction(), null, Radio86463.this, audioService.getClass()));
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    if (!isPlayingCurrentPlaylist() || !playlist.isCurrent(itemId)) {
                        break;
                    }
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);

                    startService(new Intent(audioService.getStopAction(), null, Radio86463.this, audioService.getClass()));
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the current playing item the player is released before its cache
                    // progress is reset to 0; other items just have their progress reset. The rows
                    // are redrawn only after a change.
                    if (isPlayingCurrentPlaylist() && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem clicked = playlist.getItem(itemId);
                    if (clicked != null) {
                        final AudioItem itemClicked = clicked;

                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = itemClicked;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                eventReported = true;
                break;
            case 11:
                AudioItem clicked = null;
                if (playlist != null) {
                    clicked = playlist.getItem(itemId);
                    if ((clicked != null) && clicked.isDownloadable()) {
						PendingIntent intentToStart = null;
                        // Builds a PendingIntent that will play this track, with the playlist id,
                        // the manager prefix, the title and a nested PendingIntent to reload the
                        // saved playlist, and hands it to the download so playback starts once the
                        // download finishes. Fresh request codes from IdGenerator keep each
                        // PendingIntent separate instead of reusing an earlier one.
                        if (!clicked.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist capturePlaylist = playlist;
                            String trackTitle = clicked.title;
                            Intent intent2 = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", itemId);
                            intent2.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                            if (capturePlaylist != null) {
                                intent2.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", capturePlaylist.id);
                            }
                            intent2.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86463_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent2.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio86463_PlaylistManager.createLoadIntent(this, "Radio86463_playlist.json");
                            PendingIntent loadPlaylistIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            intent2.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                            intentToStart = PendingIntent.getService(this, requestCode, intent2, 0);
                            if (intentToStart != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent carries the uri and the autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(clicked.uri, false, true, intentToStart);
                                } else {
                                    intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", clicked.uri);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", intentToStart);
                                    startService(intent);
                                }
                                eventReported = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
					}
				}
				break;
            case 12:
                if (playlist != null) {
                    clicked = playlist.getItem(itemId);
                    // Download only, without autoplay. Live streams and items that cannot be
                    // downloaded are skipped.
                    if ((clicked != null) && (clicked.isDownloadable()) && !clicked.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(clicked.uri);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null,
                                   getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", clicked.uri);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent path here.
                if ((playlist != null) && (audioCacheService != null)) {
                    clicked = playlist.getItem(itemId);
                    if (clicked != null) {
                        audioCacheService.cancelDownload(clicked.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    clicked = playlist.getItem(itemId);
                    if (clicked != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(clicked.uri);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", clicked.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
		}
		if (eventReported) {
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this list, so another
			// screen's playback does not change these controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch (newState)
				{
					// Stopped resets the seek bar, the time and the buttons, stops blinking, and
					// clears the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// Preparing shows the service's now-playing text and the pause button and
					// zeroes the progress; Playing runs the full refresh so the progress updater
					// starts.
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
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					default:
						break;
				}
				// The rows are redrawn after any state change so their playback indicators follow
				// it.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// The seek position defaults to 0 when the extra is missing, and the time text
					// is updated even when there is no seek bar.
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
			else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped, any new text blanks the
				// title unless the title already reads no_track. For example, if statusText is
				// "Song A" while stopped, the title becomes empty.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null)) {
					if (!statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);
			} else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
			}
		}

	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	};


}
