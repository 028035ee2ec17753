/*
 * Runs the radio screen: a track list in a RecyclerView with play, pause and stop controls, driven
 * by a bound AudioService for playback and a bound AudioCacheService for downloads. The playlist
 * is either built at once from resource arrays or requested from Radio86475_PlaylistManager, which
 * answers through local broadcasts that PlaylistManagerReceiver turns into a new list for the
 * adapter and the service. Button presses and menu picks become intents to the audio service, and
 * its state broadcasts drive the title, the elapsed time, the play/pause buttons and a blink of
 * the time while paused. Each track's context menu offers track info dialogs, cache actions and
 * setting the track as a ringtone, notification or alarm sound. The ringtone path first passes a
 * write-settings check and a storage-permission check, with pendingRequestCode and
 * pendingRequestType carrying the choice across the dialogs and system screens.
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

/**
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; setupAdapter passes this activity to AudioListAdapter in those roles.
 */
public class Radio86475 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean firstLaunch = true;
	/**
	 * -1 means no station chosen yet; onCreate replaces it with the default station id, and the
	 * share actions use it to name the station when a track gives no text.
	 */
	int themeId = -1;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the key "material".
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
	 * onSaveInstanceState to capture the dialog's scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These track info strings are written by showTrackInfo, shown by onPrepareDialog and saved
	 * and restored with the instance state, so the info dialog can be rebuilt after the activity
	 * is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; when restored as true,
	 * onCreate loads the playlist with a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's description, captured on save and reapplied by a posted
	 * scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private int swatchColor;
	/**
	 * Track whose info is being fetched; set before showDialog(3), parcelled on save, and cleared
	 * when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * hasTextChanged returns false when a stream URI equals this value, and the info dialog then
	 * shows the basic info without querying the stream; it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean retainingInstance;
	/**
	 * The list on screen; replaced by the manager's loaded or expanded list, or by the service's
	 * own list when both are the same playlist.
	 */
	private Playlist playlist;
	private CacheLoader pendingPlaylistLoader;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheUpdateTask cacheTask;

	/**
	 * Action code (1 ringtone, 2 notification, 3 alarm) waiting on a permission, and the track
	 * position it applies to; -1 in either means nothing is pending, and every outcome resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Track index from the "AutoPlayTrack" extra on a fresh start; consumed once by whichever of
	 * onServiceConnected and setupAdapter first has both a playlist and the service, then set back
	 * to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the track arrays describe a list the playlist manager has to expand; it selects the
	 * manager-based loading in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Non-null only while the options menu keeps the refresh item; startRefreshProgress and
	 * stopRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * the spinner when it sees this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * One toast is reused so a quick series of mode changes replaces the text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy; most handlers check it
	 * for null because clicks and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean serviceBound = false;
	private boolean cacheBound;
	/**
	 * Stops onStart from binding again while a bind is still in flight; onStop clears it together
	 * with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean pendingAutoPlay;
	/**
	 * These flags gate both adding the context menu items and acting on them in
	 * onContextItemSelected; the ringtone item also needs telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean titleBlinkState = false;
	/**
	 * Created when the activity object is built, so it posts to that thread's looper; task
	 * callbacks use it to run dialog and toast work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; it runs while this
	 * playlist is paused, and every stop of it sets the view visible again so it never stays
	 * hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				if (titleBlinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				titleBlinkState = !titleBlinkState;
			}
		}
	});
	private int lastRotation = -1;

	/**
	 * Refreshes the seek bar and elapsed time from the service and reposts itself one second later
	 * only while the service reports playing, so the loop ends on its own after pause or stop; a
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * On connect, adopts the service's playlist when it is the same as this one so both share one
	 * current index and state, otherwise hands this playlist to the service, and then carries out
	 * any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// audioService may still be null after this line, which the checks below allow for.
			audioService = (AudioService)((ServiceBinder)iBinder).reference.get();
			serviceBound = true;
			updateNowPlayingUi();
			// Resumes the blinking time when the service is already paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist otherList = audioService.getPlaylist();
				// A null or empty playlist in the service is replaced by this screen's list; a
				// different non-empty list is left in place.
				if (otherList != null && otherList.size() != 0) {
					if (playlist.isSameAs(otherList)) {
						playlist = otherList;
						// Player type 3 is set everywhere this activity hands a playlist to the
						// service.
						audioService.playerType = 3;
						audioService.setRestoreState(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(otherList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setRestoreState(false);
				}
				// An explicit track from the launching intent wins over the generic request to
				// start at track 0.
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

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connect, points the cache service at its record file, merges this screen's own record
	 * file into it and starts a CacheUpdateTask to reconcile those records with disk and playback.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).reference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio86475_cache.dat");

			cacheTask = new CacheUpdateTask();
			cacheTask.host = Radio86475.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			pendingPlaylistLoader = null;
		}
	};

	/**
	 * Second step of the ringtone path after the write-settings check: with storage permission
	 * granted it sets the sound at once, otherwise it asks for the permission, first through a
	 * confirm dialog when a rationale is due. The action code doubles as the permission request
	 * code, which lets onRequestPermissionsResult map the answer back to a ringtone type.
	 */
	private void checkStoragePermissionAndSet(int code, final int type)
	{
		pendingRequestCode = code;
		pendingRequestType = type;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio86475.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							// showConfirmDialog gives this listener to both buttons, so the
							// negative button lands here and drops the pending request.
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// The answer comes back in onRequestPermissionsResult, which reads the track
				// position from pendingRequestType.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					code);
			}
		} else {
			// Codes 1, 2 and 3 select the ringtone, notification and alarm types; any other code
			// does nothing.
			switch (code) {
				case 1:
					setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(type, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request is finished here, so the pending pair is reset to allow the next one.
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as the -1 a RecyclerView gives for a row without a position,
		// are ignored.
		if (position < 0)
			return;
		playTrack(position);
		String eventName = getEventName();
		String description = getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Out-of-range positions get no menu at all.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Each item's group id names the action and its item id carries the track position;
			// onContextItemSelected decodes both.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			// The cache actions that onContextItemSelected handles, offered by the item's cache
			// record.
			addCacheMenuItems(menu, position, item, audioCacheService, 13, 12, 11, 19, 18);
		} else {
			// With no item the header is generic, but the sound and share items below are still
			// added.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// hasTelephony treats a device without a telephony manager as a phone; setAsRingtone
		// checks telephony again before acting.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio86475_activity_title);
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
		// Delegates to the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the system write-settings screen opened by
		// requestWriteSettingsPermission; if permission was granted there, the stored action moves
		// on to the storage-permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					checkStoragePermissionAndSet(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		// Every result is still passed to the base class, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or index 0 without a playlist; without a bound service the click does
			// nothing.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// The explicit class makes startService deliver the action to the bound service's
				// command handler.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
				startService(intent);
				String eventName = getEventName();
				String description = getActivityTitleForAnalytics();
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
			// When the service holds this playlist it moves to the previous track; otherwise only
			// the playlist's cursor moves and the rows are redrawn, with nothing sent to the
			// service.
			if (isPlayingThisPlaylist()) {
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
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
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
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between the two modes, and anything other than
			// SEQUENTIAL switches back to SEQUENTIAL.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The current repeat mode of this playlist selects the next one in the cycle, OFF when
			// there is no playlist.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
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
	 * The item ID is the track position and the group ID is the action, both set when the context
	 * menu was built. Groups 11 to 13, 18 and 19 are the cache actions; 14 to 17 are handled here
	 * as well, although this screen's menu never adds them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track position, so the item is passed to the base class.
		int idx = item.getItemId();
		if (idx == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 stores the track and shows the progress dialog; onPrepareDialog for dialog 3
		// then starts the info fetch.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem item1 = playlist.getItem(idx);
				if (item1 != null) {
					pendingTrackItem = item1;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		switch (groupId) {
			// For the three sound actions, a device that may write system settings goes straight
			// to the storage check; otherwise write-settings permission is asked for first, with
			// the position kept for when the user returns.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(1, idx);
					} else {
						requestWriteSettingsPermission(1, idx);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, idx);
					} else {
						requestWriteSettingsPermission(2, idx);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, idx);
					} else {
						requestWriteSettingsPermission(3, idx);
					}
				}
				break;
			// Share sends the track described by describeTrack, falling back to the station name
			// when that text is empty.
			case 4:
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem audioItem1 = playlist.getItem(idx);
						if (audioItem1 != null) {
							String message = describeTrack(audioItem1);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
									StationNameResolver.getStationName(this, themeId));
							}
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
				}
				break;
			// Download with auto-play: builds a PLAY intent that names this track, playlist and
			// manager, wraps it in a PendingIntent together with a second PendingIntent that can
			// reload the saved playlist file, and hands it to the cache service to fire later.
			// Live streams and items that cannot be downloaded are skipped.
			case 11:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(idx);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						// A fresh request code per PendingIntent keeps the system from matching it
						// to an earlier one with the same intent and reusing that one's extras.
						int requestCode = IdGenerator.nextId();
						Playlist list = playlist;
						String title = item1.title;
						intent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY",
							null, this, AudioService.class);
						intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", idx);
						intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
						if (list != null) {
							intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", list.id);
						}
						intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX",
							Radio86475_PlaylistManager.getPackagePrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Radio86475_PlaylistManager.createLoadIntent(this,
							"Radio86475_playlist.json");
						intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent with the auto-play extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item1.uri, false, true, pendingIntent);
							} else {
								Intent intent2 = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
									item1.uri);
								intent2.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
								intent2.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT",
									pendingIntent);
								startService(intent2);
							}
							String eventName = getEventName();
							String description = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download without auto-play, again skipping live streams and items that cannot
			// be downloaded.
			case 12:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(idx);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
						if (audioCacheService == null) {
							intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
								item1.uri);
							intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.download(item1.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it the item is ignored.
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(idx);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				break;
			case 14:
			case 15: {
				playTrack(idx);
				String eventName = getEventName();
				String description = getActivityTitleForAnalytics();
				break;
			}
			case 16:
				// Pause and stop reach the service only when it holds this playlist and this track
				// is the current one.
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(idx)) {
					audioService.playerType = 3;
					audioService.setRestoreState(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(idx)) {
					audioService.playerType = 3;
					audioService.setRestoreState(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				// Resetting progress releases the service's player first when this track is the
				// one loaded, then zeroes the stored progress; the rows are redrawn only if
				// something was reset.
				if (audioService != null && playlist != null) {
					boolean result = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(idx)) {
						audioService.playerType = 3;
						audioService.setRestoreState(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(idx), 0);
						}
						result = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(idx), 0);
						result = true;
					}
					if (result) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete goes to the bound cache service, or as a DELETE intent when not bound.
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(idx);
					if (item1 != null) {
						if (audioCacheService == null) {
							intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
								item1.uri);
							startService(intent);
						} else {
							audioCacheService.delete(item1.uri);
						}
					}
				}
				break;
			default:
				// Unknown groups are passed on so menus from the base class still work.
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio86475_activity_title);

		ViewStub controlView = (ViewStub)findViewById(R.id.music_controls);
		if (controlView != null) {
			controlView.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			controlView.setInflatedId(View.NO_ID);
			View v = controlView.inflate();
			if (v == null) {
				controlView.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only when the fields are still empty.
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

		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		// Fixed size tells the RecyclerView that content changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = StationNameResolver.getDefaultStationId(this);
		}

		// Becomes true when the restored state shows the info dialog or a pending info fetch,
		// which makes the playlist load use a zero maximum age.
		boolean updatePlaylist = false;
		if (savedInstanceState != null) {
			updatePlaylist = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = updatePlaylist;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				updatePlaylist = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last status line so the title survives recreation before the service
			// reconnects.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// If the manager is already loading or expanding, this screen waits for its broadcast
		// instead of starting another request.
		if (!Radio86475_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio86475_track_types,
				R.array.Radio86475_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age for the saved playlist is 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// one day.
				long timeStamp = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || updatePlaylist)
					timeStamp = 0;
				// Playlist expandable--load from cache or file if possible.
				startPlaylistLoad(timeStamp);
			} else {
				// A list that needs no expansion is built at once from the four resource arrays,
				// with the same path, modes and id that expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio86475/radio_playlist_28";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Radio86475_track_files,
					R.array.Radio86475_track_titles,
					R.array.Radio86475_track_descriptions,
					R.array.Radio86475_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				setupAdapter();
			}

		} else {
			// On a fresh start the flags are derived from the arrays; after recreation the
			// restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio86475_track_types,
							R.array.Radio86475_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio86475_PlaylistManager.isExpanding(this)) {
				// Playlist is being expanded.
				startRefreshProgress();
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager winMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = winMgr.getDefaultDisplay();
		if (display != null) {
			// Stores the display rotation at creation.
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColor for the toolbar theme's text colour.
		applyThemeColor(-1);
	}

	/**
	 * Builds the share text for one track: the title plus album, year and artist in brackets, then
	 * the URI for link items, all inside the listening_to string. For example title "Song", album
	 * "A", year "1999", artist "B" gives "Song (A, 1999, B)", and year only gives "Song (1999)".
	 * Without a title the URI alone is used, and a null item yields listening_to with empty text.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				if (hasAlbum || hasYear || hasArtist) {
					String extra = " (";
					if (hasAlbum) {
						extra += album;
						if (hasYear)
							extra += ", " + year;
						if (hasArtist)
							extra += ", " + artist;
					} else if (hasYear) {
						extra += year;
						if (hasArtist)
							extra += ", " + artist;
					} else {
						extra += artist;
					}
					extra += ")";
					title += extra;
				}
				description = title;
				if (item.isLink()) {
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		description = getString(R.string.listening_to, description);
		return description;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				Dialog trackDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int result)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				dialog = trackDialog;
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the fetch and removes the dialog so
						// a later request builds a new one; with no task running the dialog is
						// only dismissed.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon, or removed when share is turned
		// off.
		if (showShareAction) {
			MenuItem action = menu.findItem(R.id.share);
			if (action != null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (action != null) {
					action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					action.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists, and a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		// Cancels the info fetch so it cannot post results to a destroyed screen; unbinding is
		// left to onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.ShuffleMode newmode = null;
		Playlist.RepeatMode newRepeat = null;
		switch (item.getItemId()) {
			case R.id.share:
				// The share text prefers the service's now-playing text unless it is the no_track
				// placeholder, adds the URI for link items, then falls back to the playlist's
				// current item and finally to the station name.
				String message = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title == null)
						title = "";
					if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isLink()) {
						if (message.length() > 0)
							message += " ";
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
						StationNameResolver.getStationName(this, themeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);

				handled = true;
				break;
			case R.id.goto_current_track:
				// This screen always answers that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Saving the scroll position first lets setupAdapter restore it when the expanded
				// list arrives.
				saveListPosition();
				expandPlaylist();
				String eventName = getEventName();
				String description = getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				handled = true;
				break;
			// The shuffle cases leave handled false, so the return value comes from the base class
			// after the mode is applied below.
			case R.id.shuffle_mode_off:
				newmode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				newmode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.repeat_mode_off:
				// Repeat picks are applied only when a playlist exists.
				if (playlist != null) {
					newRepeat = Playlist.RepeatMode.OFF;
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					newRepeat = Playlist.RepeatMode.ALL_TRACKS;
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					newRepeat = Playlist.RepeatMode.ONE_TRACK;
					handled = true;
				}
				break;
			default:
				break;
		}
		// Mode changes from the options menu pass no message, so no toast appears.
		if (newmode != null) {
			setPlaylistMode(newmode, null);
		}
		if (newRepeat != null) {
			setRepeatMode(newRepeat, null);
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stores the first fully visible row and the playlist's state for restoreScrollPosition.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		switch (id) {
			case 2:
				// Each of the five fields shows its heading, divider and text only when it is
				// non-empty and hides all three otherwise; an empty title shows the no-title
				// string instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's views have
								// been laid out and the saved offset can be reached.
								scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				final AudioItem item = this.pendingTrackItem;
				if (item != null) {
					// Live streams are queried for station info unless hasTextChanged reports the
					// URI as the remembered one, in which case the basic info is shown with an
					// empty StationInfo.
					if (item.type.isLiveStream()) {
						if (hasTextChanged(item.uri)) {
							pendingTrackItem = item;
							// Remember the stream so the next request shows the basic info right away.
							StreamInfoTask.DownloadListener streamListener = new Radio86475TrackDownloadListener(this, item);
							StreamInfoTask streamTask = new StreamInfoTask(streamListener);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, StationInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoCallback taskListener = new TrackInfoCallback() {
							// The callback may run off the UI thread; the fallback path posts
							// through the handler.
							@Override
							public void onTrackInfo(TrackInfo result)
							{
								// A file that could not be read still shows the basic info.
								if (result != TrackInfo.empty())
									new Radio86475TrackInfoCallback(Radio86475.this, item).onTrackInfo(result);
								else
									handler.post(new Radio86475TrackInfoRunnable(Radio86475.this, item));
							}
						};
						// Asset tracks are read through a file descriptor opened from the APK
						// assets, other tracks through their URL.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(taskListener);
							trackInfoTask = assetTask;
							try {
								String audioUri = item.uri;
								String folderName = playlist != null ? playlist.folder : null;
								// A folder "music" and URI "a.mp3" give the asset path
								// "music/a.mp3"; a null or empty folder leaves the URI as it is.
								if (folderName != null && !"".equals(folderName))
									audioUri = folderName + "/" + audioUri;
								AssetFileDescriptor aFd = getAssets().openFd(audioUri);
								assetTask.execute(new AssetFileDescriptor[] { aFd });
							} catch (IOException e) {
								// On failure the fetch state is cleared and the dialog removal and
								// toast are posted, so they run after this prepare call returns.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									Runnable errMessage = new Runnable() {
										@Override
										public void run()
										{
											removeDialog(3);
											Toast.makeText(Radio86475.this, R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
										}
									};
									handler.post(errMessage);
								}
							}
						} else {
							UrlInfoTask urlTask = new UrlInfoTask(taskListener);
							trackInfoTask = urlTask;
							urlTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item, for example after a restore that saved none, the
					// failure runnable reports the error.
					if (handler != null) {
						Runnable errMessage = new Radio86475TrackInfoFailure(this);
						handler.post(errMessage);
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the action code given by checkStoragePermissionAndSet; on a grant
		// the stored track position is set as that sound type.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared whatever the answer, including request codes handled by the
		// base class.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// On return to an expandable list, the manager's stored status decides: EXPANDED runs a
		// fresh expansion and SAVED reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.resetContentAd();
			PlaylistStatus status = Radio86475_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long timeStamp = 24 * 60 * 60 * 1000;
				startPlaylistLoad(timeStamp);
			}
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
		// Marks that a configuration change is retaining this instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved only when present, so a restore without it leaves
		// pendingTrackItem null.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and the restore default of 0 applies.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The START intent carries player type 3, and BIND_AUTO_CREATE creates the service if it
		// is not running.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Binding the cache service on every start is what triggers a new CacheUpdateTask in its
		// connection callback.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field, so each start registers each one exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		// Refreshes the controls when the service was already bound before this start.
		updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Expandable playlists are saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio86475_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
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

		// The title view and seek bar are dropped so they are looked up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int presentSwatchHint, int primarySwatchHint)
	{
		// A swatch of -1 leaves the controls' background as it is; the primary hint is passed on
		// either way.
		if (presentSwatchHint != -1) {
			swatchColor = presentSwatchHint;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(primarySwatchHint);
	}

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
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position and carries out any pending auto-play.
	 */
	private void setupAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio86475);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();
		if (playlist == null || audioService == null)
			return;

		// Auto-play starts only when the service is stopped, or paused on a different playlist, so
		// a track already running is not restarted; the request is cleared either way.
		if (autoPlayTrack >= 0) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (pendingAutoPlay) {
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
		} else
			return;
		pendingAutoPlay = false;
	}

	/**
	 * One preference file holds the shuffle and repeat picks saved by setPlaylistMode and
	 * setRepeatMode.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences(
			"net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * The playlist's or the service's mode is used, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Sets an empty template playlist with this screen's path, modes and id as the manager's
	 * current list, asks the manager to expand it from the resource arrays and save the result,
	 * and shows the spinner until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio86475_PlaylistManager.class);
		Playlist.PlaylistBuilder expandBuilder = new Playlist.PlaylistBuilder(this);
		expandBuilder.path = "Radio86475/radio_playlist_28";
		expandBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expandBuilder.shuffleMode = getPlaylistMode();
		expandBuilder.repeatMode = Playlist.RepeatMode.OFF;
		expandBuilder.id = getClass().getName();
		Radio86475_PlaylistManager.setCurrentPlaylist(expandBuilder.build());
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio86475_track_files);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio86475_track_titles);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio86475_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio86475_track_types);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86475_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Uses the first fully visible row, or 0 when none is fully visible, and stores it in this
	 * activity's own preferences together with the playlist's player state and current index.
	 */
	void saveListPosition()
	{
		if (layoutManager == null)
			return;
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == -1)
			pos = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", pos);
				if (playlist != null) {
					editor.putString("playerState",
						playlist.playerState.name());
					editor.putInt("currentTrack",
						playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With no stored value the list scrolls to row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whether or not it is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isThisPlaylist = audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
		return isThisPlaylist;
	}

	private void setTrackTitle(String title)
	{
		// The text is kept in statusText so onSaveInstanceState can carry it across recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Shows the pause button only when playing and the service holds this playlist, and the play
	 * button in every other case.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Before Android 6.0 (API 23) writing settings needs no runtime grant, so this is always true
	 * there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * A device without a telephony manager counts as having telephony; otherwise a phone type of
	 * NONE means no telephony.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		if (telephonyMgr == null)
			return true;
		return telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A null URI or one equal to lastBadHtml counts as unchanged.
	 */
	private boolean hasTextChanged(String uri)
	{
		boolean changed = uri != null && !uri.equals(lastBadHtml);
		return changed;
	}

	/**
	 * First step of the sound actions when writing settings is not yet allowed: stores the action
	 * and position, asks for confirmation, and on yes opens the system write-settings screen for
	 * this package with request code 50 for onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int requestId,
		final int position)
	{
		pendingRequestCode = requestId;
		pendingRequestType = position;
		DialogInterface.OnClickListener yesnoListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int itemId)
				{
					switch (itemId) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" +
								"net.mivorio.dev260045.app439106"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingRequestType = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
			};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, yesnoListener, cancelListener);
	}

	/**
	 * Both buttons share one click listener, so listeners tell them apart by the button constant.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener)
			.setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the position is
	 * valid, the track is not a live stream and, for ringtones, the device has telephony, each
	 * failure ending with a toast; then it hands the track, its folder and the sound type to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		boolean canWrite = isExternalStorageMounted();
		if (canWrite) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringtoneName = getRingtoneTypeName(ringtoneType);
						String text = getString(R.string.unable_to_set_live_stream, ringtoneName);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneName = getRingtoneTypeName(ringtoneType);
			String text = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three ringtone types are accepted; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int typeTextId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeTextId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeTextId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeTextId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(typeTextId);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.action.SAVE", null,
			this, Radio86475_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86475_playlist.json");
		// Hands the current playlist to the manager before starting the SAVE request for the JSON
		// file.
		Radio86475_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * "Radio" lowercased with the suffix gives "radio_event".
	 */
	private static String getEventName()
	{
		String eventName;
		String name = "Radio";
		name = name.toLowerCase();
		eventName = name + "_event";
		return eventName;
	}

	/**
	 * The cache record's file name is resolved inside the cache service's directory, so "a.mp3"
	 * becomes "a.mp3" under that directory; false when the service is unbound or the name is null
	 * or empty.
	 */
	private boolean isFileCached(String audioUri)
	{
		boolean isCached = false;
		if (audioCacheService != null && audioUri != null && audioUri.length() > 0) {
			String filename = new File(audioCacheService.getDirectory(), audioUri).getPath();
			File file = new File(filename);
			isCached = file.exists();
		}
		return isCached;
	}

	private void applyThemeColor(int presentSwatchHint)
	{
		// A hint of -1 takes the toolbar theme's text colour; when the theme attribute is missing,
		// primaryColor keeps its previous value.
		if (presentSwatchHint == -1) {
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				presentSwatchHint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
				primaryColor = presentSwatchHint;
			}
		} else {
			primaryColor = presentSwatchHint;
		}
		// The secondary colour is derived from the primary one when the toolbar theme is
		// available, otherwise it equals the primary one.
		secondaryColor = primaryColor;
		int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attr), primaryColor);
		}
		// The primary colour tints the play, pause and stop icons and colours the title and time
		// text.
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView img2 = (ImageView)findViewById(R.id.pause);
		if (img2 != null)
			img2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView txt = (TextView)findViewById(R.id.track_title);
		if (txt != null)
			(txt).setTextColor(primaryColor);
		TextView txt2 = (TextView)findViewById(R.id.time_current);
		if (txt2 != null)
			(txt2).setTextColor(primaryColor);
		ImageView img3 = (ImageView)findViewById(R.id.stop);
		if (img3 != null)
			img3.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if (message == null || message.length() <= 0)
			return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Applies the shuffle mode to this screen's list and to the service's list, which may be a
	 * different object, then stores the mode's name under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		SharedPreferences prefs;
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist audioPlaylist = null;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null)
			audioPlaylist.shuffleMode = mode;
		prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the repeat mode through the service and to this screen's list, then stores its name
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		SharedPreferences prefs;
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
			playlist.repeatMode = mode;
		prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void startRefreshProgress()
	{
		// Without a menu item yet, the request is stored for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxage as the maximum file age in
	 * milliseconds.
	 */
	private void startPlaylistLoad(long maxage)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.action.LOAD", null, this,
			Radio86475_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86475_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(intent);
	}

	/**
	 * Moves the playlist's cursor to the position first, so even without a service or an adapter
	 * item the chosen track is remembered. With both present it sends a play request for that
	 * index and binds again with the same intent if the connection was lost.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem)adapter.getItem(position);
		boolean anyNull = item == null || audioService == null;
		if (!anyNull) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setRestoreState(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the title view makes updateNowPlayingUi read the now-playing text again,
			// since it sets the title only when this field is null.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	private void updateNowPlayingUi()
	{
		// Does nothing unless the service holds this playlist; when it is playing, the one-second
		// progress loop is started.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String nowStr = (pos != -1) ? TimeFormatter.format(pos) : "0:00";
				setCurrentTime(nowStr);
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands a freshly loaded playlist to the audio service, keeping the
	 * service's current track when both lists are the same playlist.
	 */
	private void attachPlaylistToService(Playlist newList)
	{
		// Returns early, leaving the service untouched, when the service's list differs both from
		// this screen's list and from the new one. When the service's list differs from this
		// screen's list but matches the new one, the current track is carried over: the old index
		// is kept if it still points at the service's current item, otherwise the item is looked
		// up in the new list by value and then by URI. For example, old index 4 holding a
		// different item and the current item found at 7 in the new list makes 7 current; no match
		// leaves the index unchanged.
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.isDebugEnabled();
				if (!oldList.hasSameContent(playlist)) {
					if (!oldList.isSameAs(newList))
						return;
					int oldTrack = oldList.getCurrentIndex();
					if (oldTrack == -1 || !AudioItem.same(oldList.getItem(oldTrack), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							oldTrack = newList.indexOf(current);
							if (oldTrack == -1)
								oldTrack = newList.indexOfUri(current.uri);
						} else {
							oldTrack = -1;
						}
					}
					if (newList.isValidIndex(oldTrack)) {
						newList.setCurrentIndex(oldTrack);
					}
				}
				// The new list takes the service's playback state in both cases.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reconciles the cache records of this playlist's tracks with the files on disk and with
	 * playback, on a background thread, and returns whether any record changed so onPostExecute
	 * can redraw the rows.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Void, Object>
	{
		Radio86475 host;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist list = host.playlist;
			boolean changed = false;
			boolean allowCachePlay;
			if (list != null && host.audioCacheService != null) {
				boolean cacheAllowed = NetworkState.isCachingEnabled();
				boolean downloadAllowed = NetworkState.isPreCachingEnabled();
				if (host.audioService != null) {
					boolean ofThisPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
					// When the service holds another playlist, an empty item stands in for the
					// current track and the ofThisPlaylist test below keeps the current-track step
					// off.
					AudioItem trackItem = ofThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
					int len = host.playlist.size();
					// The loop checks isCancelled on every track so onStop's cancel ends it early.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isValid = item.isSameTrack(trackItem);
							if (host.audioCacheService.contains(uri)) {
								CacheItem cacheItem = host.audioCacheService.getItem(uri);
								// A record marked cached loses that mark when caching is off or
								// its file is gone; a DOWNLOADED record becomes complete when
								// caching is on and the file exists, and falls back to NONE
								// otherwise.
								if (cacheItem.cached) {
									allowCachePlay = cacheAllowed && host.isFileCached(cacheItem.fileName);
									if (!allowCachePlay) {
										host.audioCacheService.setComplete(uri,
											false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									allowCachePlay = cacheAllowed && host.isFileCached(cacheItem.fileName);
									if (allowCachePlay)
										host.audioCacheService.setComplete(uri,
											true);
									else
										host.audioCacheService.setState(uri,
											CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState itemState = cacheItem.state;
								// Queued tracks start downloading when pre-caching is on and the
								// track can be downloaded and is not a live stream; a track marked
								// playing or streaming that is not the service's current one is
								// set to STOPPED.
								if (downloadAllowed &&
									itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.audioCacheService.download(item.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING ||
									itemState == CacheItem.CacheState.STREAMING)
									&& (!ofThisPlaylist || !isValid)) {
									host.audioCacheService.setState(uri,
										CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the service; when the service is neither playing nor paused, the
							// record is left as it is.
							if (ofThisPlaylist && isValid) {
								CacheItem.CacheState newState;
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								} else if (host.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								host.audioCacheService.setState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the disk checks run.
					int len = host.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (host.audioCacheService.contains(uri)) {
								CacheItem cacheItem = host.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									allowCachePlay = cacheAllowed &&
										host.isFileCached(cacheItem.fileName);
									if (!allowCachePlay) {
										host.audioCacheService.setComplete(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									allowCachePlay = cacheAllowed &&
										host.isFileCached(cacheItem.fileName);
									if (allowCachePlay)
										host.audioCacheService.setComplete(uri,
											true);
									else
										host.audioCacheService.setState(uri,
											CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService service = host.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object obchanged)
		{
			Boolean changed = (Boolean)obchanged;
			// The rows are redrawn only when the task was not cancelled and a record changed.
			if (!isCancelled() && changed && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Clears the fetch state at once, then posts the UI work through the handler so it runs on the
	 * handler's thread whichever thread calls this. A non-empty station info puts its title after
	 * the track title with two line separators, for example "Station A", blank line, "Now
	 * playing", and lists status, listeners, peak, maximum and bitrate; otherwise only the track
	 * title and description are shown.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo si)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler == null)
			return;
		Runnable showInfo = new Runnable() {
			@Override
			public void run()
			{
				removeDialog(3);
				if (si != null && si != StationInfo.empty()) {
					String crlf = System.getProperty("line.separator");
					if (si.getTitle().length() > 0)
						trackInfoTitle = item.title + crlf + crlf + si.getTitle();
					else
						trackInfoTitle = item.title;
					trackInfoShoutcast = getString(
						si.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)
						+ crlf;
					trackInfoShoutcast += getString(
						R.string.metadata_current_listeners,
						si.currentListeners,
						si.uniqueListeners) + crlf;
					trackInfoShoutcast += getString(
						R.string.metadata_peak_listeners, si.peakListeners) + crlf;
					trackInfoShoutcast += getString(
						R.string.metadata_max_listeners, si.maxListeners) + crlf;
					trackInfoShoutcast += getString(
						R.string.metadata_bitrate, si.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are blanked, so onPrepareDialog hides their rows.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// A fresh info dialog starts at the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				hasTextChanged(item.uri);
			}
		};
		handler.post(showInfo);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Installs playlists delivered by the manager: a loaded or expanded list replaces this
	 * screen's list with repeat OFF and the current shuffle mode kept, is handed to the service
	 * and drawn; a failed load starts an expansion, and expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, so it compares the service's list against
				// the old one; a service with no list counts as a match.
				boolean isPlayingThisPlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist pl = Radio86475_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					attachPlaylistToService(playlist);
					setupAdapter();
					// Only a loaded list is saved here.
					savePlaylist();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// Resumes the blinking time when the service is paused on the new list.
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist pl = Radio86475_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					attachPlaylistToService(playlist);
					setupAdapter();
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			} else if ("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusType = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
				if (statusType != null) {
					// The status extra must be a PlaylistStatus constant name, because valueOf
					// throws IllegalArgumentException for any other text.
					PlaylistStatus status = PlaylistStatus.valueOf(statusType);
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

	/**
	 * Registered in onStart for SetRingtoneService's two outcome broadcasts; neither outcome
	 * changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Keeps the controls in step with the service, ignoring every broadcast while the service
	 * holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
				switch (playerState) {
					// Playing stops the blink and leaves the time visible; Paused starts the
					// blink; Preparing and Stopped reset the time to "0:00".
					case Playing:
						updateNowPlayingUi();
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The rows are redrawn after every state change so their indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int pos = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder, and new text is blanked while the
				// service is stopped and the title is not the placeholder, so a stopped player
				// shows no stale title.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
				// Error messages replace the title line; a missing message leaves it unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
}
