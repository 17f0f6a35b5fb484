/*
 * Process-wide entry point that turns download requests into intents for DownloadService, which
 * owns the queue and does the work. init must run first: it stores the context used to build and
 * send every intent, creates the external apps folder and initialises the download database. start
 * passes the whole serialized Downloadable, while pause, resume and remove pass only its id, and
 * the service reads the extra that matches the action code.
 */
package com.dormenix.agentapp.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.List;

public class DownloadManager {

    public static final int DOWNLOAD_ACTION_START = 10000;

    public static final int DOWNLOAD_ACTION_PAUSE = 10001;

    public static final int DOWNLOAD_ACTION_RESUME = 10002;

    public static final int DOWNLOAD_ACTION_REMOVE = 10003;
    /**
     * The service writes finished APKs here as name.apk.
     */
    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/yqwb/apps";

    private static DownloadManager ourInstance = new DownloadManager();

    private Context context;

    public static DownloadManager getInstance() {
        return ourInstance;
    }

    private DownloadManager() {
    }

    public void init(Context context) {
        this.context = context;
        createDownloadPath();
        DownLoadDataBase.getInstance().init(context);
    }

    /**
     * 创建下载目录
     * yqwb/apps
     */
    public void createDownloadPath() {
        File file = new File(DOWNLOAD_PATH);
        if (!file.exists()) {
            Logger.i("qqqqq" + file.mkdirs());
        }
    }

    public void start(Downloadable downloadable) {
        sendToDownloadService(downloadable, DOWNLOAD_ACTION_START);
    }


    public void pause(String id) {
        sendToDownloadService(id, DOWNLOAD_ACTION_PAUSE);
    }

    public void resume(String id) {
        sendToDownloadService(id, DOWNLOAD_ACTION_RESUME);
    }

    public void remove(String id) {
        sendToDownloadService(id, DOWNLOAD_ACTION_REMOVE);
    }

    /**
     * Both overloads build the same explicit intent, and the service tells them apart only by the
     * action code.
     */
    private void sendToDownloadService(Downloadable downloadable, int action) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("download_action", action);
        intent.putExtra("downloadable", downloadable);
        context.startService(intent);
    }

    private void sendToDownloadService(String id, int action) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("download_action", action);
        intent.putExtra("id", id);
        context.startService(intent);
    }

    /**
     * Touching DownloadService loads its static queue, which reads the database, so init must have
     * run first; the list is a fresh copy, but its entries are the live objects the service
     * changes.
     */
    public List<Downloadable> getDownloadables() {
        return DownloadService.downloadableQueue.getListOfDownloadables();
    }
}
