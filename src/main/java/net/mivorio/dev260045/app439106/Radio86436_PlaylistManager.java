/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, for the LOAD,
 * EXPAND and SAVE actions. Each step records a PlaylistStatus through setStatus, which keeps it in
 * a field and also commits it to a private SharedPreferences file, so the static helpers such as
 * getStatus and isLoadingOrExpanding can read it from any context. A loaded or expanded playlist
 * goes into the static currentPlaylist, which EXPAND and SAVE read, so those actions need an
 * earlier LOAD or setCurrentPlaylist. Results leave as local broadcasts, and CANCEL is caught on
 * the main thread in onStartCommand, which marks the loader and builder cancelled for the worker
 * to see.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86436_PlaylistManager
	extends
	IntentService
{
    /**
     * Written by the worker thread and read on the main thread in onDestroy; volatile makes each
     * write visible there.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent on the main thread and checked by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled;

	/**
	 * Replaced by each loadPlaylist and savePlaylist call; onStartCommand and onDestroy set its
	 * state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Created for each EXPAND; onStartCommand and onDestroy call cancel on it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Static, so the playlist outlives this service instance and is shared by EXPAND, SAVE and the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate, so the broadcasts work only after the service is created; they stay inside
     * the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio86436_PlaylistManager()
	{
		super("Radio86436_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent uses a default of one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.action.LOAD", null, context, Radio86436_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Every action string here begins with this prefix; without its trailing dot it also names the
	 * preferences file that holds the status.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.";
	}

	/**
	 * Returns null on cancel, failure, staleness, missing file or I/O error; on cancel or failure
	 * the status is left at LOADING as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
		{
			return null;
		}
		else
		{
			try
			{
				// The time is taken before the load, so the time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled())
				{
					return null;
				}
				if (playlistLoader.isFailed())
				{
					return null;
				}

				Playlist playlist = null;

				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
				// exceeds the limit and the result is STALE; a timestamp in the future gives a
				// negative age and is also STALE.
				long age = now - playlistLoader.timestamp;
				// a max age of 0 disables the age check
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// FRESH is set only after the age check passes.
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
	}

	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN when the key is absent; valueOf
	 * throws IllegalArgumentException if the stored text is not an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The substring drops the prefix's last character, the dot; persistStatus builds the same
		// name, so both use one file.
		SharedPreferences prefs = context.getSharedPreferences((getActionPrefix() + "").substring(0, ("" + getActionPrefix()).length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends the current status name so receivers can tell which step failed, which means callers
	 * must set the status first; the filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes at once on the calling thread, so a getStatus call right after it sees the new
	 * value.
	 */
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences((getActionPrefix() + "").substring(0, ("" + getActionPrefix()).length() - 1), Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
	 * error broadcast; success returns early after SAVED and PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null)
		{
			if (!"".equals(filename))
			{
				// SAVING is set before the loader starts, so onDestroy leaves this loader running.
				setStatus(PlaylistStatus.SAVING);

				playlistLoader = new Playlist.PlaylistLoader(playlist);
				if (playlistLoader == null)
				{
					return;
				}
				else
				{
					try
					{
						playlistLoader.save(this, filename);

						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);

						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, because broadcastError reads it, then persists the value for the
	 * static helpers.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while saving, so a save in progress can finish; the builder is
	 * cancelled in any status.
	 */
	@Override
	public void onDestroy()
	{

		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Like the next two helpers, this reads the persisted status, so it needs no running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null intent, as well as an unknown action or CANCEL, does nothing here.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");

				// The default of 86400000 ms is one day; createLoadIntent passes 0 to turn the
				// check off.
				long maxAgeMilliSecs = intent.getLongExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Checked after the load returns, so a CANCEL that arrives during the load
					// wins, even over a non-null playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled() || (playlistExpander != null && playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;

							broadcast.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
						}

					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the loader reported a failure.
						broadcast.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcast);
					}
				}


			}
			else if ("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.action.EXPAND".equals(action))
			{
				// Rebuilds the current playlist from four string-array resources named by extras,
				// and can save the result afterwards.
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist originalPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (originalPlaylist != null)
				{
					playlistId = originalPlaylist.id;

					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int trackTypesResId;
					final String filename;
					final boolean saveAfterExpanding;

					// A missing extra gives 0, and getStringArray throws
					// Resources.NotFoundException for an id of 0, so all four are needed.
					filesResId = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename leaves it on, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The new playlist keeps the original id and type; androidId, picture
							// and description are copied below.
							playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.playlistType);

							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.androidId = originalPlaylist.androidId;
								playlistExpander.picture = originalPlaylist.picture;
								playlistExpander.description = originalPlaylist.description;

								expandedPlaylist = playlistExpander.setItems(files, titles, descriptions, trackTypes).build();
							}
						}
					}


					// Checked after build, so a CANCEL during the build discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(originalPlaylist);

						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast, as in LOAD, so receivers read the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;

							broadcast.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
						{
							// savePlaylist changes the status to SAVING and then SAVED or
							// ERROR_SAVING, so after a save EXPANDED no longer shows.
							savePlaylist(expandedPlaylist, filename);
						}

					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");

				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.action.CANCEL".equals(action))
			{
				// handled in onStartCommand
			}

		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
	 * waiting behind the running work; the CANCEL intent is then still queued and does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
