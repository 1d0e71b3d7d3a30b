/*
 * IntentService hands each start intent to onHandleIntent on a single worker thread, in arrival
 * order, so two downloads never overlap. A CANCEL intent takes effect earlier, in onStartCommand
 * on the main thread, where it only records a time in cancelTimes. The worker's download reads
 * that map before it begins and after every chunk it reads. Each outcome goes out through
 * LocalBroadcastManager, so only receivers in the app's own process get it. createBroadcast copies
 * the request's extras onto each broadcast, so a receiver can match it to its request by FROM_URI
 * and TO_PATH.
 */
package com.nordadex.dugem;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. Every broadcast carries FROM_URI,
 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT of the request. The data goes to
 * TO_PATH + ".part" first and is renamed only when complete, so a failure leaves no partial file.
 */
public class FileDownloader extends IntentService {

    /**
     * This is the only action treated specially: any other intent, whatever its action, is taken
     * as a download request.
     */
    private static final String ACTION_CANCEL = "com.nordadex.dugem.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.nordadex.dugem.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.nordadex.dugem.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.nordadex.dugem.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.nordadex.dugem.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.nordadex.dugem.FileDownloader.broadcast.CANCELLED";

    // At most one PROGRESS broadcast per this many milliseconds.
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * FROM_URI to the TIMESTAMP of its latest CANCEL. Written on the main thread by onStartCommand,
     * read by the download on the worker thread: a download of that uri requested at or before the
     * time stops if running and is skipped if still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which the service lifecycle runs before any intent is delivered, so
     * download and broadcastError use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so the running
            // download sees the cancel at once. The CANCEL intent itself later reaches
            // onHandleIntent only as a no-op.
            final String uri = intent.getStringExtra("com.nordadex.dugem.extra.FROM_URI");
            // A CANCEL without FROM_URI records nothing. A missing TIMESTAMP falls back to now,
            // which cancels every request of that uri made up to this moment.
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra("com.nordadex.dugem.extra.TIMESTAMP",
                        System.currentTimeMillis()));
            }
        }
        // The superclass queues the intent for the worker thread, CANCEL intents included, and
        // returns its start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and CANCEL intents do nothing on the worker thread.
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            download(intent);
        }
    }

    /**
     * A request counts as cancelled when a CANCEL for the same uri carries a time at or after the
     * request's own. For a request at 1000, a cancel at 1000 or 1200 matches, but a cancel at 900
     * does not, so a newer request of the uri still runs.
     */
    private boolean isCancelled(String uri, long timestamp) {
        final Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void download(Intent request) {
        final String fromUri = request.getStringExtra("com.nordadex.dugem.extra.FROM_URI");
        final String toPath = request.getStringExtra("com.nordadex.dugem.extra.TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its uri applies to
        // it.
        final long timestamp = request.getLongExtra("com.nordadex.dugem.extra.TIMESTAMP", 0);
        final boolean overwrite = request.getBooleanExtra("com.nordadex.dugem.extra.OVERWRITE", false);
        final String acceptHeader = request.getStringExtra("com.nordadex.dugem.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = request
                .getStringArrayListExtra("com.nordadex.dugem.extra.UNACCEPTABLE_MIME_TYPES");

        // Checked before any network work, so a request cancelled while it waited in the queue
        // only reports CANCELLED.
        if (isCancelled(fromUri, timestamp)) {
            broadcastManager.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, request));
            return;
        }
        // Sent before the file and network checks, so a listener can see DOWNLOADING followed at
        // once by ERROR.
        broadcastManager.sendBroadcast(createBroadcast(BROADCAST_DOWNLOADING, request));

        final File file = new File(toPath);
        // Without OVERWRITE an existing target is left untouched and reported as an error. With
        // OVERWRITE the download goes ahead.
        if (!overwrite && file.exists()) {
            broadcastError(request, "File already exists: " + toPath);
            return;
        }

        final File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Allows 15 s to connect and 30 s without data on a read. Either timeout surfaces as
            // an IOException and so becomes an ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            final int responseCode = connection.getResponseCode();
            // Any status outside 200–299 becomes an ERROR before the .part file is created; a 404,
            // for example, gives "HTTP 404 Not Found".
            if (responseCode < 200 || responseCode >= 300) {
                broadcastError(request, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            // The media type without its parameters, e.g. "text/html" of "text/html; charset=UTF-8".
            String contentType = connection.getContentType();
            // The type filter runs only when the request lists unacceptable types and the server
            // sends a Content-Type. Otherwise any body is accepted.
            if (contentType != null && unacceptableMimeTypes != null) {
                final int semicolon = contentType.indexOf(';');
                if (semicolon >= 0) {
                    contentType = contentType.substring(0, semicolon);
                }
                contentType = contentType.trim();
                // The match ignores case, so an entry "text/html" also rejects "Text/HTML".
                for (String mimeType : unacceptableMimeTypes) {
                    if (contentType.equalsIgnoreCase(mimeType)) {
                        broadcastError(request, "Unacceptable content type: " + contentType);
                        return;
                    }
                }
            }

            // 0 when the server does not send the length.
            final long totalBytes = Math.max(0, connection.getContentLengthLong());
            long progressBytes = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS, because now minus 0
            // exceeds the interval.
            long lastProgressTime = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after a read and before its write, so the chunk just read is
                    // dropped. The loop breaks instead of returning so that both streams close
                    // before the .part file is deleted.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    final long now = System.currentTimeMillis();
                    // Only the first chunk after each 500 ms gap is reported, so the final byte
                    // count may get no PROGRESS of its own; DOWNLOADED follows instead.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        final Intent progress = createBroadcast(BROADCAST_PROGRESS, request);
                        progress.putExtra("com.nordadex.dugem.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.nordadex.dugem.extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }

            if (cancelled) {
                // A cancelled download removes its partial data and sends CANCELLED, not ERROR.
                partFile.delete();
                broadcastManager.sendBroadcast(createBroadcast(BROADCAST_CANCELLED, request));
                return;
            }

            // A connection closed early can end the stream without an exception.
            if (totalBytes > 0 && progressBytes != totalBytes) {
                // For example, a length of 1000 with only 600 bytes received fails here. When the
                // length is unknown, any byte count is accepted.
                throw new IOException("Incomplete download: " + progressBytes + " of " + totalBytes + " bytes");
            }
            // Renaming only after the length check keeps TO_PATH from ever holding a truncated
            // file.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
            broadcastManager.sendBroadcast(createBroadcast(BROADCAST_DOWNLOADED, request));

        } catch (IOException e) {
            // Covers failures to connect, read, write, check the length or rename. The message is
            // the exception's toString, class name included.
            partFile.delete();
            broadcastError(request, e.toString());
        } finally {
            // Runs on every path, including the early returns for HTTP status and content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String errorMessage) {
        final Intent intent = createBroadcast(BROADCAST_ERROR, request);
        intent.putExtra("com.nordadex.dugem.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Copies the request's identifying and autoplay extras onto a new intent, so a receiver needs
     * no other record of the request. AUTOPLAY defaults to false.
     */
    private Intent createBroadcast(String action, Intent request) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordadex.dugem.extra.FROM_URI",
                request.getStringExtra("com.nordadex.dugem.extra.FROM_URI"));
        intent.putExtra("com.nordadex.dugem.extra.TO_PATH",
                request.getStringExtra("com.nordadex.dugem.extra.TO_PATH"));
        intent.putExtra("com.nordadex.dugem.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.nordadex.dugem.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.nordadex.dugem.extra.AUTOPLAY",
                request.getBooleanExtra("com.nordadex.dugem.extra.AUTOPLAY", false));
        final PendingIntent autoplayIntent = request
                .getParcelableExtra("com.nordadex.dugem.extra.AUTOPLAY_INTENT");
        // AUTOPLAY_INTENT is passed through only when the request carried one.
        if (autoplayIntent != null) {
            intent.putExtra("com.nordadex.dugem.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }
}
