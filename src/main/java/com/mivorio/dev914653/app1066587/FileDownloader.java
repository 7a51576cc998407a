/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast. onHandleIntent reads the URI, target path, accept header, rejected MIME types
 * and overwrite flag from the start intent. downloadFile then holds a Wi-Fi lock while
 * FileTransfer.download writes the file, and a BroadcastProgressListener sends progress
 * broadcasts. Cancel intents are caught in onStartCommand on the main thread and matched against
 * the fromUri and timestamp fields set by the running download. A match flips volatile cancelled
 * flags that the worker reads. Broadcasts carry the extras of the intent that triggered them, so
 * receivers can tell requests apart.
 */
package com.mivorio.dev914653.app1066587;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download the worker is handling; onStartCommand compares cancel requests against
     * it.
     */
    private volatile String fromUri;
    /**
     * Start-intent timestamp of the current download, 0 when that extra is absent.
     */
    private volatile long timestamp;
    /**
     * Listener of the running transfer, replaced for each download and kept in a field so the
     * main-thread cancel and destroy paths can set its cancelled flag.
     */
    BroadcastProgressListener progressListener;
    /**
     * Obtained in onCreate; every broadcast goes through it, so broadcasts stay inside this app
     * process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * A caller sends this action to stop a download; the other actions are broadcast by this
     * service, and the extras are keys shared by requests and broadcasts.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev914653.app1066587.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev914653.app1066587.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev914653.app1066587.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.mivorio.dev914653.app1066587.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev914653.app1066587.FileDownloader.broadcast.ERROR";
    private static final String ACTION_PROGRESS = "com.mivorio.dev914653.app1066587.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev914653.app1066587.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev914653.app1066587.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev914653.app1066587.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev914653.app1066587.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev914653.app1066587.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev914653.app1066587.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev914653.app1066587.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev914653.app1066587.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev914653.app1066587.extra.UNACCEPTABLE_MIME_TYPES";

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Downloads a file from a given URL
     *
     * @param fromUri  The URI to download
     * @param toPath   The file path to store the downloaded file.
     * @param overwrite Whether an existing file is downloaded again
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent invocation)
    {
        File downloadFile = null;
        // A null URI or path returns null without any broadcast; onHandleIntent already filters
        // out that case.
        if(fromUri != null && toPath != null)
        {
            File destinationFile = new File(toPath);
            // A directory target gets a file name guessed from the URL, e.g. a URI ending in
            // /report.pdf becomes toPath/report.pdf.
            if(destinationFile.isDirectory())
            {
                String downloadFilename = URLUtil.guessFileName(fromUri, null, null);
                if(downloadFilename != null)
                {
                    destinationFile = new File(destinationFile, downloadFilename);
                }
                else
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite false, an existing file is returned as it is, with no network access
            // and no downloading broadcast.
            if(overwrite || !destinationFile.exists())
            {

                Context context = getApplicationContext();
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // A full Wi-Fi lock keeps the radio on for the whole transfer; the finally block
                // releases it whether the download succeeds or throws.
                WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try
                {
                    if(lock != null)
                    {
                        lock.setReferenceCounted(false); // Don't fail if acquire is called multiple times.
                        try
                        {
                            lock.acquire();
                        }
                        catch(UnsupportedOperationException e)
                        {
                            e.printStackTrace();
                            // Ignore and continue.
                        }
                    }

                    // This resolved absolute path can differ from the requested toPath when a
                    // directory was given.
                    String toPathActual = destinationFile.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(ACTION_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(invocation != null) {
                        // Caller extras are copied first, so the fixed URI and path extras below
                        // overwrite any keys with the same names.
                        downloadingIntent.putExtras(invocation.getExtras());
                    }
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPathActual);
                    localBroadcastManager.sendBroadcast(downloadingIntent);

                    // The listener gets a copy of the start intent so progress broadcasts carry
                    // the same extras. It is stored before the transfer starts so a cancel
                    // arriving mid-download can reach it.
                    this.progressListener = new BroadcastProgressListener(fromUri, new Intent(invocation));
                    FileTransfer.download(fromUri, destinationFile,acceptHeader, unacceptableMimeTypes, this.progressListener);
                    // This is set only after download returns normally, so a failure leaves the
                    // result null.
                    downloadFile = destinationFile;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                    // On an I/O failure an error broadcast is sent and null is returned, which
                    // onHandleIntent treats as no result.
                    sendErrorBroadcast(fromUri, e.getMessage(), invocation);
                }
                finally
                {
                    if(lock != null)
                    {
                        // The isHeld check avoids releasing a lock whose acquire failed above.
                        if(lock.isHeld())
                        {
                            lock.release();
                        }
                    }
                }
            }
            else
            {
                downloadFile = destinationFile;
            }
        }

        return downloadFile;
    }

    /**
     * This runs on the main thread before IntentService queues the intent, so a cancel takes
     * effect while the worker is still inside downloadFile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(action != null)
            {
                if(action.equals(ACTION_CANCEL))
                {
                    String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A zero timestamp on either side matches anything. Otherwise the cancel must
                    // be at least as new as the running download: with a running download at 500,
                    // a cancel at 400 is ignored while 500 or 600 matches.
                    boolean timestampMatches = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= timestamp;

                    // A cancel without a URI stops whatever is running, and an empty URI never
                    // matches; otherwise the URI and the timestamp must both match.
                    if((cancelFromUri == null) || (cancelFromUri.length() > 0 && cancelFromUri.equals(this.fromUri) && timestampMatches))
                    {
                        this.cancelled = true;
                        if(this.progressListener != null)
                        {
                            // The listener flag makes the transfer's next progress callback report
                            // cancellation.
                            this.progressListener.cancelled = true;
                        }

                        sendCancelledBroadcast(fromUri, intent);
                        // stopSelf ends the service, and the onDestroy it triggers sets the same
                        // flags again.
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, cancels included, still reaches IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // This must be set before any broadcast; the service lifecycle runs onCreate before
        // onStartCommand and onHandleIntent.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Sets the flags so that a transfer still running when the service is destroyed reports
        // cancellation at its next progress callback.
        cancelled = true;
        if(progressListener != null)
        {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    /**
     * Handler for the IntentService start
     *
     * @param intent  The Intent that started the IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancels are handled in onStartCommand; IntentService queues them here as well.
        if(ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // The URI and timestamp are stored before downloading so cancel requests arriving
        // meanwhile can be matched against them.
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if(this.fromUri != null && toPath != null)
        {
            File toFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel takes precedence over a returned file, so a cancelled transfer never sends
            // the downloaded broadcast.
            if(cancelled)
            {
                sendCancelledBroadcast(fromUri, intent);
            }
            else if(toFile != null)
            {
                sendDownloadedBroadcast(this.fromUri, toFile.getAbsolutePath(), intent);
            }
        }
        else
        {
            // A missing URI or path yields an error broadcast with the invalid-parameters message.
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }

    }

    /**
     * Each sender builds a default-category intent, copies the extras of the triggering intent,
     * then sets its own extras last so they win.
     */
    private void sendCancelledBroadcast(String fromUri, Intent intent)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null && intent.getExtras() != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null && intent.getExtras() != null) {
            errorIntent.putExtras(intent.getExtras());
        }
        errorIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(ACTION_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }
        downloadedIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        downloadedIntent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Handed to FileTransfer: it receives the total size, forwards each progress value as a
     * broadcast and returns its cancelled flag to the transfer.
     */
    final class BroadcastProgressListener implements FileTransfer.ProgressListener
    {
        /**
         * Set from the main thread in onStartCommand and onDestroy, and read on the worker during
         * the transfer.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        /**
         * This stays 0 until setTotalBytes is called, so early progress broadcasts and buffer
         * sizes use 0.
         */
        private long totalBytes;

        BroadcastProgressListener(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            // No progress broadcast is sent after cancellation, but the flag is still returned.
            if(!this.cancelled)
            {
                FileDownloader.this.sendProgressBroadcast(this.fromUri, progressBytes, this.totalBytes, this.intent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize()
        {
            // 5% of the total size, but at least 2 MB
            double totalBytesPercentage = 0.05;
            // 8192 * 256 is 2,097,152 bytes. A 100,000,000-byte file gets 5,000,000, while the
            // 500,000 computed for a 10,000,000-byte file is raised to 2,097,152.
            return Math.max((int)(this.totalBytes * totalBytesPercentage), 8192 * 256);
        }
    }

    /**
     * Broadcasts the byte count so far together with the total from setTotalBytes, which is 0 if
     * it was never set.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent intent)
    {
        Intent progressIntent = new Intent();
        progressIntent.setAction(ACTION_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if(intent != null) {
            progressIntent.putExtras(intent.getExtras());
        }
        progressIntent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        progressIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(progressIntent);
    }
}
