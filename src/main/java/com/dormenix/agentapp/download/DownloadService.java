/*
 * Runs downloads one at a time in the background, driven by the action codes that DownloadManager
 * sends in intents. A static queue, shared with DownloadManager, holds every known item and the
 * wait order. start, pause and resume update the queue, save the item through the database, post
 * its notification and call next, which hands the head of the wait list to the single Downloader
 * unless it is busy. Downloader reports back through onSuccess and onFailure, which save the
 * result and start the next item; a success also opens the system installer on the APK.
 */
package com.dormenix.agentapp.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

public class DownloadService extends Service implements DownloadListener {

    /**
     * Static so DownloadManager can read it without binding; it is built when the class first
     * loads, from the items saved in the database.
     */
    public static final DownloadableQueue downloadableQueue = new DownloadableQueue();
    private Downloader downloader;
    private DownLoadDataBase dataBase;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("示例应用", "--------------------------------------");
        // One Downloader per service instance; its isDownloading flag is what limits the service
        // to one transfer at a time.
        this.downloader = new Downloader(this, this);
        this.dataBase = DownLoadDataBase.getInstance();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent carries no action, so nothing is done.
            return super.onStartCommand(null, flags, startId);
        }
        // A missing action reads as 0 and matches no case; only the extra that belongs to the
        // action is present, and the other reads as null.
        int action = intent.getIntExtra("download_action", 0);
        Downloadable downloadable = (Downloadable) intent.getSerializableExtra("downloadable");
        String id = intent.getStringExtra("id");
        switch (action) {
            case DownloadManager.DOWNLOAD_ACTION_START:
                start(downloadable);
                break;
            case DownloadManager.DOWNLOAD_ACTION_PAUSE:
                pause(id);
                break;
            case DownloadManager.DOWNLOAD_ACTION_RESUME:
                resume(id);
                break;
            case DownloadManager.DOWNLOAD_ACTION_REMOVE:
                remove(id);
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void start(Downloadable downloadable) {
        // For an id the queue already knows, such as a paused item restored from the database,
        // resume puts it on the wait list, so push then returns false and the stored path and
        // database row are kept. For a new id, resume finds nothing in the map and push queues it.
        resume(downloadable.getId());
        if (downloadableQueue.push(downloadable)) {
            // The path is set before next can hand the item to Downloader, which writes to this
            // path.
            downloadable.setPath(DownloadManager.DOWNLOAD_PATH + "/" + downloadable.getName() + ".apk");
            dataBase.insertDownloadable(downloadable);
            next();
            sendNotification(downloadable);
        }
    }

    private void pause(String id) {
        Downloadable downloadable = downloadableQueue.getDownloadable(id);
        if (downloadable != null) {
            // 1: 下载中
            if (downloadable.getStatus() == 1) {
                // Only the active item has a running request; stop cancels it and clears the busy
                // flag so next can start another.
                downloader.stop();
            }
            dataBase.updateDownloadable(downloadable);
            downloadableQueue.pause(id);
            sendNotification(downloadable);
        }
        // next runs even for an unknown id, so a pause can also start the head of the wait list
        // once the active transfer is stopped.
        next();
    }

    private void resume(String id) {
        downloadableQueue.resume(id);
        Downloadable downloadable = downloadableQueue.getDownloadable(id);
        if (downloadable != null) {
            dataBase.updateDownloadable(downloadable);
            sendNotification(downloadable);
        }
        next();
    }

    private void remove(String id) {
        Downloadable downloadable = downloadableQueue.getDownloadable(id);
        if (downloadable != null) {
            // Pausing first stops the transfer if this item is the active one and takes it off the
            // wait list, before its file and row are deleted.
            pause(id);
            new File(downloadable.getPath()).delete();
            dataBase.deleteDownloadable(downloadable);
        }
        // Runs whether or not the item was found; removing absent keys changes nothing.
        downloadableQueue.remove(id);
    }

    private void next() {
        // Queued items wait until a success, a failure or a stop clears the flag and next is
        // called again.
        if (this.downloader.isDownloading) {
            return;
        }
        Downloadable downloadable = downloadableQueue.next();
        if (downloadable != null) {
            // 1: 下载中
            downloadable.setStatus(1);
            // The status is set before the download starts, so notifications and list rows already
            // show the item as active.
            this.downloader.download(downloadable);
        }
    }

    @Override
    public void onSuccess(Downloadable downloadable) {
        // Saves the finished item and starts the next waiting one before launching the installer.
        dataBase.updateDownloadable(downloadable);
        next();
        sendNotification(downloadable);

        File file = new File(downloadable.getPath());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // SDK 版本 >= 7.0 时通过 FileProvider 获取 Uri
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileProvider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is required because the installer is started from a service, not from an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        startActivity(intent);
    }

    @Override
    public void onFailure(Downloadable downloadable) {
        dataBase.updateDownloadable(downloadable);
        next();
        sendNotification(downloadable);
    }

    private void sendNotification(Downloadable downloadable) {
        String contentTitle = downloadable.getName();
        String contentText = "点击查看";
        // The status picks the title suffix; status 3 also changes the content text.
        switch (downloadable.getStatus()) {
            case 0:
            case 1:
                contentTitle = contentTitle + "正在下载";
                break;
            case 2:
                contentTitle = contentTitle + "已暂停下载";
                break;
            case 3:
                contentTitle = contentTitle + "下载成功";
                contentText = "点击安装";
                break;
            case 4:
                contentTitle = contentTitle + "下载失败";
                break;
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setAutoCancel(true);

        // Tapping any download notification opens the download list screen.
        Intent resultIntent = new Intent(this, DownloadableManagerActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one PendingIntent,
        // which is updated in place.
        PendingIntent mNotifyPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(mNotifyPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Each item has its own id from the queue, so its notifications replace each other, while
        // different items show separately.
        int mNotificationId = downloadable.getNotificationId();
        mNotificationManager.notify(mNotificationId, mBuilder.build());
    }

}
