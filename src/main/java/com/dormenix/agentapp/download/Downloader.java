/*
 * Runs one HTTP download at a time into the item's file, using the async HTTP library's
 * range-capable file handler so a partly written file can be continued. Start and progress events
 * go to the item. Success and failure also go to the listener (DownloadService passes itself),
 * after isDownloading is cleared so that the listener's next can start another transfer.
 */
package com.dormenix.agentapp.download;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

public class Downloader {
    /**
     * Public, and checked by DownloadService.next to keep a single transfer running.
     */
    public boolean isDownloading = false;
    private Context context;
    private AsyncHttpClient client = new AsyncHttpClient();
    private DownloadListener downloadListener;

    public Downloader(Context context, DownloadListener downloadListener) {
        this.context = context;
        this.downloadListener = downloadListener;
        // Follows redirects, so a link that redirects elsewhere still ends up written to the file.
        client.setEnableRedirects(true);
    }

    public void download(final Downloadable downloadable) {
        this.isDownloading = true;
        File file = new File(downloadable.getPath());

        client.get(context, downloadable.getUrl(), null, new RangeFileAsyncHttpResponseHandler(file) {

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                downloadable.onProgress(bytesWritten, totalSize);
            }

            @Override
            public void onStart() {
                downloadable.onStart();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                isDownloading = false;
                downloadable.onFailure();
                downloadListener.onFailure(downloadable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                isDownloading = false;
                downloadable.onSuccess();
                downloadListener.onSuccess(downloadable);
            }
        });
    }

    public void stop() {
        // Cancels every request made with this context, interrupting it if running, and clears the
        // flag at once without waiting for a callback.
        client.cancelRequests(context, true);
        isDownloading = false;
    }
}
