/*
 * Downloads one URI per queued intent into a file and reports each stage through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED), each carrying the request's extras.
 * onHandleIntent runs on the worker thread, reads the extras and calls downloadFile, which holds a
 * WiFi lock around Downloader.download and passes it a ProgressListener. CANCEL intents are
 * matched in onStartCommand on the main thread against the volatile fromUri and timestamp the
 * worker last stored, and set the cancelled flags that the worker and listener read.
 * broadcastManager must be set in onCreate before any broadcast.
 */
package com.mivorio.dev873048.app1064954;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	LocalBroadcastManager broadcastManager;
	/**
	 * fromUri and timestamp are written by the worker thread and read by onStartCommand on the
	 * main thread, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/**
	 * Kept so a cancel can reach the running download; once its flag is set, onProgress returns
	 * true.
	 */
	ProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null when an argument is null or an IOException occurred (after
	 * an ERROR broadcast); a file name that cannot be guessed throws IllegalArgumentException to
	 * the caller.
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent originalIntent) {
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			
			if (toFile.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}

				toFile = new File(toFile, fileName);
			}

			// An existing file is returned without a download or DOWNLOADING broadcast, yet the
			// caller still reports DOWNLOADED.
			if (!overwrite && toFile.exists()) {
				return toFile;
			}

			// Keep the WIFI active
			WifiManager.WifiLock wifiLock = null;
			try {
				WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

				if (wifiLock != null) {
					// Not reference counted, so the single release in finally undoes the acquire.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException e) {
						// A failed acquire is only logged; the download goes ahead without the
						// lock.
						e.printStackTrace();
					}
				}

				String finalToPath = toFile.getAbsolutePath();

				// Let the caller know the file is downloading
				Intent downloadingIntent = new Intent();
				downloadingIntent.setAction("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.DOWNLOADING");
				downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					// The request's extras go in first, so the FROM_URI and TO_PATH put below win
					// over any same keys.
					downloadingIntent.putExtras(originalIntent.getExtras());
				}
				downloadingIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", fromUri);
				downloadingIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TO_PATH", finalToPath);
				broadcastManager.sendBroadcast(downloadingIntent);

				// Download the file
				progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
				Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
				
				return toFile;
			}
			catch (IOException e) {
				e.printStackTrace();
				sendError(fromUri, e.getMessage(), originalIntent);
			}
			finally {
				// Runs whether the download returned or threw, so the lock is not left held.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		
		return null;
	}

	private void sendCancelled(final String fromUri, final Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendError(final String fromUri, final String error, final Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The flags are set before super so the running worker sees the cancellation.
	 */
	@Override
	public void onDestroy() {
		// Let the currently running thread know that it's been cancelled.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Cancel commands are handled in onStartCommand; nothing to download here.
		if ("com.mivorio.dev873048.app1064954.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev873048.app1064954.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev873048.app1064954.extra.UNACCEPTABLE_MIME_TYPES");
		// Missing OVERWRITE means an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev873048.app1064954.extra.OVERWRITE", true);

		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation wins even when a file came back; a null file without cancellation means
			// ERROR was already broadcast.
			if (cancelled) {
				sendCancelled(fromUri, intent);
			} else if (file != null) {
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					downloadedIntent.putExtras(intent.getExtras());
				}
				downloadedIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", fromUri);
				downloadedIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TO_PATH", file.getAbsolutePath());
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		} else {
			// Either required extra missing gives ERROR; fromUri may then be null.
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Did someone send an abort command? 
			if (action != null && action.equals("com.mivorio.dev873048.app1064954.FileDownloader.action.CANCEL")) {
				String filterUri = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI");
				long filterTimestamp = intent.getLongExtra("com.mivorio.dev873048.app1064954.extra.TIMESTAMP", 0);
				
				// A cancel older than the running request is ignored, e.g. cancel TIMESTAMP 100
				// against a download started at 200; a zero on either side disables this check.
				boolean timeFiltered = (filterTimestamp != 0 && timestamp != 0 && filterTimestamp < timestamp);
				
				// Are we cancelling this download?  if no URI was passed, or no timestamp is on the cancel command or download, cancel it.  
				if (filterUri == null || (filterUri.length() > 0 && filterUri.equals(fromUri) && !timeFiltered)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// The worker also broadcasts CANCELLED when its download returns, so receivers
					// may get it twice.
					sendCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		
		// super queues the intent, CANCEL ones included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	final class ProgressListener implements Downloader.ProgressCallback {
		private String fromUri;
		private Intent intent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				Intent progressIntent = new Intent();
				progressIntent.setAction("com.mivorio.dev873048.app1064954.FileDownloader.broadcast.PROGRESS");
				progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					progressIntent.putExtras(intent.getExtras());
				}
				progressIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", fromUri);
				progressIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PROGRESS_BYTES", progressBytes);
				// totalBytes stays 0 until setTotalBytes is called.
				progressIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(progressIntent);
			}
			
			return cancelled;
		}

		@Override
		public final void setTotalBytes(final long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getBufferSize() {
			// Five percent of the total with a 2 MiB floor: 100 MiB gives 5 MiB, while 10 MiB or
			// an unknown total of 0 gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}
	}
}
