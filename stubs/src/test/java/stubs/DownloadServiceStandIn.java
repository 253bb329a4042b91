// Stand-in for Android's download service, which Robolectric lacks (its DownloadManager records requests and
// downloads nothing): fetches each enqueued request, writes it to its destination, sets its status, notifies.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

public final class DownloadServiceStandIn {
    private static final Uri DOWNLOADS = Uri.parse("content://downloads/my_downloads");
    private static final OkHttpClient client = new OkHttpClient();

    private DownloadServiceStandIn() {
    }

    /** Runs every enqueued download that has not run yet. */
    public static void completeAll(Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        for (long id : ids) {
            complete(context, id);
        }
    }

    /**
     * Runs one download: fetches its URI with its headers and writes the body to its destination
     * (a destination folder gets the URI's last path segment as file name), reporting progress
     * halfway, then success, or failure on an HTTP or I/O error. Observers of the downloads
     * provider are told of each change on a thread of their own, as the provider tells them; a
     * failure they raise is thrown here. ACTION_DOWNLOAD_COMPLETE is broadcast at the end.
     */
    public static void complete(Context context, long id) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloadManager).getRequest(id);
        if (request == null) return;
        ShadowDownloadManager.ShadowRequest download = shadowOf(request);
        if (download.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                || download.getStatus() == DownloadManager.STATUS_FAILED) return;

        Request.Builder http = new Request.Builder().url(download.getUri().toString());
        for (Pair<String, String> header : download.getRequestHeaders()) {
            http.addHeader(header.first, header.second);
        }
        File file = new File(download.getDestination().getPath());
        if (file.isDirectory() || download.getDestination().getPath().endsWith("/")) {
            file = new File(file, download.getUri().getLastPathSegment());
        }

        try (Response response = client.newCall(http.build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            long total = response.body().contentLength();
            file.getParentFile().mkdirs();
            // The local URI names the file written
            ReflectionHelpers.setField(request, "mDestinationUri", Uri.fromFile(file));
            long written = 0;
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long half = total > 1 ? total / 2 : -1;
                for (int read; (read = in.read(buffer, 0,
                        written < half ? (int) Math.min(buffer.length, half - written) : buffer.length)) != -1; ) {
                    out.write(buffer, 0, read);
                    written += read;
                    if (written == half) {
                        out.flush();
                        download.setStatus(DownloadManager.STATUS_RUNNING);
                        download.setTotalSize(total);
                        download.setBytesSoFar(written);
                        notifyObservers(context);
                    }
                }
            }
            download.setTotalSize(written);
            download.setBytesSoFar(written);
            download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            download.setStatus(DownloadManager.STATUS_FAILED);
        }
        notifyObservers(context);

        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private static void notifyObservers(Context context) {
        Throwable[] failure = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                context.getContentResolver().notifyChange(DOWNLOADS, null);
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "downloads-provider");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] instanceof RuntimeException) throw (RuntimeException) failure[0];
        if (failure[0] instanceof Error) throw (Error) failure[0];
    }

    /**
     * Robolectric's DownloadManager query filters by id only and its cursor reads sizes with
     * getLong only. This one also applies the query's status filter and reads every column
     * with any getter, as the download provider's cursor does. Register it with
     * {@code @Config(shadows = DownloadServiceStandIn.DownloadManagerShadow.class)}.
     */
    @Implements(DownloadManager.class)
    public static class DownloadManagerShadow extends ShadowDownloadManager {
        private static final String[] COLUMNS = {
                DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_URI,
                DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};

        @Override
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
            MatrixCursor result = new MatrixCursor(COLUMNS);
            try (Cursor all = super.query(query)) {
                while (all.moveToNext()) {
                    ShadowRequest download = shadowOf(getRequest(all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID))));
                    if (statusFlags != null && (download.getStatus() & statusFlags) == 0) continue;
                    result.addRow(new Object[] {
                            download.getId(), download.getStatus(), download.getUri(), download.getDestination(),
                            download.getTitle(), download.getTotalSize(), download.getBytesSoFar()});
                }
            }
            return result;
        }
    }
}
