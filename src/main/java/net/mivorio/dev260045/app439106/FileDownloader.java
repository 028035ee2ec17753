/*
 * Downloads a URI to a file path and reports each stage through local broadcasts. onStartCommand
 * handles cancel requests on the main thread before they are queued. Queued download requests run
 * one at a time in onHandleIntent on the worker thread, which calls downloadFile. downloadFile
 * holds a Wi-Fi lock, announces DOWNLOADING and streams through HttpDownloader with a
 * ProgressBroadcaster that sends PROGRESS broadcasts and hands back its cancel flag. The fields
 * fromUri, timestamp, cancelled and currentDownload are written by one thread and read by the
 * other.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

// copying file to device

public class FileDownloader extends IntentService
{
	/**
	 * Action of a request that cancels a download; the other actions here name the local
	 * broadcasts this service sends.
	 */
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app439106.FileDownloader.action.CANCEL";
	private static final String ACTION_DOWNLOAD_BROADCAST_DOWNLOADING = "net.mivorio.dev260045.app439106.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_DOWNLOAD_BROADCAST_DOWNLOADED = "net.mivorio.dev260045.app439106.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_DOWNLOAD_BROADCAST_CANCELLED = "net.mivorio.dev260045.app439106.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_DOWNLOAD_BROADCAST_ERROR = "net.mivorio.dev260045.app439106.FileDownloader.broadcast.ERROR";
	private static final String ACTION_DOWNLOAD_BROADCAST_PROGRESS = "net.mivorio.dev260045.app439106.FileDownloader.broadcast.PROGRESS";

	/**
	 * Extra keys; FROM_URI and TO_PATH are both read from requests and set on broadcasts, while
	 * ERROR_MESSAGE and the byte counts only go out.
	 */
	private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app439106.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app439106.extra.TO_PATH";
	private static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app439106.extra.TIMESTAMP";
	private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app439106.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app439106.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "net.mivorio.dev260045.app439106.extra.OVERWRITE";
	private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app439106.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app439106.extra.TOTAL_BYTES";

	public FileDownloader()
	{
		super( "FileDownloader" );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper sends through this manager, so broadcasts reach only receivers
		// inside the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// The service flag makes onHandleIntent report cancellation, and the broadcaster's own
		// flag is what onProgress returns to HttpDownloader.
		cancelled = true;
		if ( currentDownload != null )
			currentDownload.cancelled = true;

		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// IntentService queues intents in super.onStartCommand, so checking here lets a cancel act
		// while the worker thread is still busy with a download.
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( action != null )
			{
				if ( action.equals( ACTION_CANCEL ) )
				{
					final String fromUri = intent.getStringExtra( EXTRA_FROM_URI );
					final long timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );

					boolean cancel = true;
					// A cancel older than the current download is ignored: with a current
					// timestamp of 2000, a cancel stamped 1500 is skipped, while one stamped 0 or
					// 2500 applies.
					if ( timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp )
						cancel = false;

					// A request without a uri cancels whatever is running; otherwise its uri must
					// be non-empty, equal the current one and not be stale.
					if ( fromUri == null || (fromUri.length() > 0 && fromUri.equals( this.fromUri ) && cancel) )
					{
						cancelled = true;
						if ( currentDownload != null )
							currentDownload.cancelled = true;

						// Reports this.fromUri, the download being handled, so the broadcast names
						// it even when the request had no uri.
						broadcastCancelled( this.fromUri, intent );

						stopSelf();
					}
				}
			}
		}

		// Cancel intents still fall through to the queue, so the service stops after them too;
		// onHandleIntent skips them.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		// Cancel intents reach the queue as well but were already handled in onStartCommand.
		if ( ACTION_CANCEL.equals( intent.getAction() ) )
			return;
		// The same instance handles queued requests in sequence, so the flag is reset for each
		// one.
		cancelled = false;
		fromUri = intent.getStringExtra( EXTRA_FROM_URI );
		timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
		final String toPath = intent.getStringExtra( EXTRA_TO_PATH );
		final String acceptHeader = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
		// A request with no OVERWRITE extra replaces any existing file.
		final boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, true );

		// Missing parameters end the request with an ERROR broadcast and no download.
		if ( fromUri == null || toPath == null )
		{
			broadcastError( fromUri, getString( R.string.error_invalid_parameters ), intent );
			return;
		}

		final File destinationFile = downloadFile( fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent );
		// Checked before the result: a cancelled transfer still returns its target file but is
		// reported as cancelled.
		if ( cancelled )
		{
			broadcastCancelled( fromUri, intent );
			return;
		}
		// A null result means an ERROR broadcast has already been sent.
		if ( destinationFile != null )
			broadcastDownloaded( fromUri, destinationFile.getAbsolutePath(), intent );
	}

	/**
	 * Returns the target file after a transfer, or the existing file when overwrite is false, and
	 * null after an IOException. An IllegalArgumentException from the file-name guess reaches the
	 * caller.
	 */
	private File downloadFile( final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent )
	{
		if ( fromUri != null && toPath != null )
		{
			File targetFile = new File( toPath );

			// For a directory target, a uri ending in /files/report.pdf gives the file report.pdf
			// inside that directory.
			if ( targetFile.isDirectory() )
			{
				// When the target is a directory, the file name is guessed from the source uri.
				final String fileName = URLUtil.guessFileName( fromUri, null, null );
				if ( fileName == null )
					throw new IllegalArgumentException( getString( R.string.unable_to_determine_filename ) );

				targetFile = new File( targetFile, fileName );
			}

			// With overwrite false and the file already present, no request is made and the caller
			// broadcasts DOWNLOADED for the existing file.
			if ( !overwrite && targetFile.exists() )
				return targetFile;

			final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE );
			final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock( WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader" );
			try
			{
				if ( wifiLock != null )
				{
					// Without reference counting, the single release in the finally block frees
					// the lock.
					wifiLock.setReferenceCounted( false );
					try
					{
						// If acquiring fails with UnsupportedOperationException, the download goes
						// on without the lock.
						wifiLock.acquire();
					}
					catch ( UnsupportedOperationException e )
					{
						e.printStackTrace();
					}
				}

				// send the resolved target path with the downloading broadcast
				final String canonicalPath = targetFile.getAbsolutePath();

				final Intent intentDownloading = new Intent();
				intentDownloading.setAction( ACTION_DOWNLOAD_BROADCAST_DOWNLOADING );
				intentDownloading.addCategory( Intent.CATEGORY_DEFAULT );
				if ( intent != null )
					intentDownloading.putExtras( intent.getExtras() ); // transfer extras from original intent
				// These are set after the copied extras, so they override the request's values;
				// TO_PATH becomes the resolved file, not the directory.
				intentDownloading.putExtra( EXTRA_FROM_URI, fromUri );
				intentDownloading.putExtra( EXTRA_TO_PATH, canonicalPath );
				localBroadcastManager.sendBroadcast( intentDownloading );

				// Each download gets its own broadcaster, published in currentDownload so a cancel
				// on the main thread can flag it; it keeps a copy of the request intent.
				currentDownload = new ProgressBroadcaster( fromUri, new Intent( intent ) );
				final ProgressBroadcaster progressListener = currentDownload;
				if ( fromUri == null )
					throw new IllegalArgumentException( "spec cannot be null" );

				final HttpURLConnection connection = HttpDownloader.openConnection( fromUri, acceptHeader, null, 30000, 60000 );
				// When no connection is returned, nothing is written, yet the target file is still
				// returned and reported as downloaded.
				if ( connection != null )
				{
					// FileNotFoundException is an IOException, so a rejected content type takes
					// the error path below.
					if ( unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType( connection, unacceptableMimeTypes ) )
						throw new FileNotFoundException( "Unacceptable content-type." );
					HttpDownloader.downloadToFile( connection, targetFile, progressListener );
				}
				return targetFile;
			}
			catch ( IOException e )
			{
				// The exception message, which may be null, becomes the ERROR broadcast's message.
				e.printStackTrace();
				broadcastError( fromUri, e.getMessage(), intent );
			}
			finally
			{
				// isHeld guards the case where acquiring failed.
				if ( wifiLock != null && wifiLock.isHeld() )
				{
					wifiLock.release();
				}
			}
		}

		return null;
	}

	/**
	 * Each broadcast helper builds a new intent with its action and the default category, copies
	 * the request's extras, then sets its own keys last so they win.
	 */
	private void broadcastCancelled( final String fromUri, final Intent intent )
	{
		final Intent intentCancelled = new Intent();
		intentCancelled.setAction( ACTION_DOWNLOAD_BROADCAST_CANCELLED );
		intentCancelled.addCategory( Intent.CATEGORY_DEFAULT );
		if ( intent != null )
			intentCancelled.putExtras( intent.getExtras() ); // transfer extras from original intent
		intentCancelled.putExtra( EXTRA_FROM_URI, fromUri );
		localBroadcastManager.sendBroadcast( intentCancelled );
	}

	/**
	 * toPath is the absolute path of the file that was kept or written.
	 */
	private void broadcastDownloaded( final String fromUri, final String toPath, final Intent intent )
	{
		final Intent intentDownloading = new Intent();
		intentDownloading.setAction( ACTION_DOWNLOAD_BROADCAST_DOWNLOADED );
		intentDownloading.addCategory( Intent.CATEGORY_DEFAULT );
		if ( intent != null )
			intentDownloading.putExtras( intent.getExtras() ); // transfer extras from original intent
		intentDownloading.putExtra( EXTRA_FROM_URI, fromUri );
		intentDownloading.putExtra( EXTRA_TO_PATH, toPath );
		localBroadcastManager.sendBroadcast( intentDownloading );
	}

	private void broadcastError( final String fromUri, final String error, final Intent intent )
	{
		final Intent intentError = new Intent();
		intentError.setAction( ACTION_DOWNLOAD_BROADCAST_ERROR );
		intentError.addCategory( Intent.CATEGORY_DEFAULT );
		if ( intent != null )
			intentError.putExtras( intent.getExtras() ); // transfer extras from original intent
		intentError.putExtra( EXTRA_FROM_URI, fromUri );
		intentError.putExtra( EXTRA_ERROR_MESSAGE, error );
		localBroadcastManager.sendBroadcast( intentError );
	}

	/**
	 * Set in onCreate; used by every broadcast helper.
	 */
	LocalBroadcastManager localBroadcastManager;

	// uri and timestamp of the download being handled, matched against cancel requests
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Replaced for each download and never cleared, so cancels and onDestroy flag the latest
	 * broadcaster.
	 */
	ProgressBroadcaster currentDownload;
	/**
	 * Reset when each request starts, set by a cancel or onDestroy, and read after downloadFile
	 * returns.
	 */
	private volatile boolean cancelled;

	/**
	 * Listener given to HttpDownloader.downloadToFile; it turns progress callbacks into PROGRESS
	 * broadcasts and answers with its own cancel flag.
	 */
	final class ProgressBroadcaster implements HttpDownloader.ProgressListener
	{
		ProgressBroadcaster( final String fromUri, final Intent intent )
		{
			this.fromUri = fromUri;
			sourceIntent = intent;
		}

		@Override
		public final void setTotalBytes( final long totalBytes )
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress( final long progressBytes )
		{
			// This cancelled is the broadcaster's own field, which hides the service flag; once it
			// is set, progress broadcasts stop and true is returned.
			if ( !cancelled )
				broadcastProgress( fromUri, progressBytes, totalBytes, sourceIntent );
			return cancelled;
		}

		@Override
		public final int getBufferSize()
		{
			// Five percent of the total, but at least 2 MiB: a 100,000,000-byte total gives
			// 5,000,000, while a 10,000,000-byte or unknown total gives 2,097,152.
			return Math.max( (int) (totalBytes * 0.05), 2 * 1024 * 1024 );
		}

		private long totalBytes;
		private String fromUri;
		private Intent sourceIntent;
		/**
		 * Set by the service on a matching cancel or on destroy.
		 */
		boolean cancelled;
	}

	/**
	 * Carries both the bytes done so far and the total last passed to setTotalBytes.
	 */
	private void broadcastProgress( final String fromUri, final long progressBytes, final long totalBytes, final Intent intent )
	{
		final Intent intentDownloading = new Intent();
		intentDownloading.setAction( ACTION_DOWNLOAD_BROADCAST_PROGRESS );
		intentDownloading.addCategory( Intent.CATEGORY_DEFAULT );
		if ( intent != null )
			intentDownloading.putExtras( intent.getExtras() ); // transfer extras from original intent
		intentDownloading.putExtra( EXTRA_FROM_URI, fromUri );
		intentDownloading.putExtra( EXTRA_PROGRESS_BYTES, progressBytes );
		intentDownloading.putExtra( EXTRA_TOTAL_BYTES, totalBytes );
		localBroadcastManager.sendBroadcast( intentDownloading );
	}
}
