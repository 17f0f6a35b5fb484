/*
 * Robolectric tests of the download feature from start to finish. Files of seeded random bytes are
 * served from a temporary folder, and downloads start through DownloadModule as JS would start
 * them. Robolectric does not run started services by itself, so deliverStartedServices passes each
 * queued intent to a single DownloadService. Each test then checks the in-memory list from
 * DownloadManager, the saved rows from DownLoadDataBase, the file on disk, notifications and, in
 * the last test, the manager screen. Each wait runs the main looper until a status or screen text
 * changes, for at most 20 seconds.
 */
package com.dormenix.agentapp.download;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.dormenix.agentapp.Host;
import com.dormenix.agentapp.MainApplication;
import com.dormenix.agentapp.R;
import com.dormenix.agentapp.module.DownloadModule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import updateserver.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DownloadTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private MainApplication app;
    private UpdateServer server;
    private File served;
    private DownloadModule module;
    /**
     * One service instance per test, created from the first delivered intent; startId gives each
     * start command a new id.
     */
    private ServiceController<DownloadService> service;
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Points external storage at the app's static download path, where the tests read and
        // write the downloaded files.
        Host.keepStorage();
        served = temporaryFolder.newFolder("served");
        server = UpdateServer.serve(served);
        // Creates the React context if none is running yet, and takes the module that JS would
        // call.
        module = Host.nativeModule(DownloadModule.class);
    }

    @Test
    public void downloadCompletesIsSavedNotifiedAndHandedToTheInstaller() throws Exception {
        // 200 * 1024 gives 204,800 bytes, compared byte for byte once the status reaches 3.
        byte[] bytes = serve("complete.apk", 200 * 1024);
        download("complete", "complete.apk");

        Host.idleUntil(() -> downloadable("complete").getStatus() == 3);
        assertArrayEquals(bytes, Files.readAllBytes(new File(DownloadManager.DOWNLOAD_PATH, "complete.apk").toPath()));
        assertEquals(3, saved("complete").getStatus());
        // The notification is found by the id the downloadable carries; tapping it opens the
        // download manager screen.
        Notification notification = notification("complete");
        assertEquals("complete下载成功", shadowOf(notification).getContentTitle().toString());
        assertEquals("点击安装", shadowOf(notification).getContentText().toString());
        assertEquals(DownloadableManagerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Success also starts the installer: a view intent for the APK type, with a URI under the
        // app's file provider authority.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("com.dormenix.agentapp.fileProvider", installer.getData().getAuthority());
    }

    @Test
    public void pausedDownloadResumesFromTheBytesOnDisk() throws Exception {
        // At 16 MiB the transfer is expected to be still running when the pause arrives; the
        // length check below confirms it stopped short.
        byte[] bytes = serve("resume.apk", 16 * 1024 * 1024);
        File file = new File(DownloadManager.DOWNLOAD_PATH, "resume.apk");
        byte[] kept = new byte[1000];
        Arrays.fill(kept, (byte) 0x55);
        // A partial file of 1000 bytes is on disk before the download starts; the checks after
        // resuming show how the app treats it.
        Files.write(file.toPath(), kept);

        startAndWaitUntilTheTransferStarts("resume", "resume.apk");
        DownloadManager.getInstance().pause("resume");
        // Hands the service whatever intent pause started, before status 2 is checked.
        deliverStartedServices();
        assertEquals(2, downloadable("resume").getStatus());
        assertEquals("resume已暂停下载", shadowOf(notification("resume")).getContentTitle().toString());
        // The file has to stop growing, which shows the transfer has ended, before its length is
        // compared.
        waitUntilTheLengthHolds(file);
        // The file is shorter than the 1000 kept bytes plus all 16,777,216 served bytes, so the
        // pause cut the transfer short.
        assertTrue(file.length() < kept.length + bytes.length);

        DownloadManager.getInstance().resume("resume");
        deliverStartedServices();
        Host.idleUntil(() -> downloadable("resume").getStatus() == 3);
        // the bytes on disk stand for the file's first bytes: the rest comes from there on
        byte[] whole = Files.readAllBytes(file.toPath());
        // The 1000 kept bytes plus the served bytes from offset 1000 onward make exactly
        // 16,777,216, so nothing was written twice and the tail matches the server's bytes.
        assertEquals(bytes.length, whole.length);
        assertArrayEquals(kept, Arrays.copyOf(whole, kept.length));
        assertArrayEquals(Arrays.copyOfRange(bytes, kept.length, bytes.length), Arrays.copyOfRange(whole, kept.length, whole.length));
    }

    @Test
    public void removeDeletesFileAndRowAndRestoreShowsUnfinishedAsPaused() throws Exception {
        serve("removed.apk", 1024);
        serve("unfinished.apk", 1024 * 1024);
        download("removed", "removed.apk");
        Host.idleUntil(() -> downloadable("removed").getStatus() == 3);
        // No wait here: the restored queue below sees this download before it ends and reports it
        // as status 2.
        download("unfinished", "unfinished.apk");
        // a new start of the app reads the saved downloads again
        DownloadableQueue restored = new DownloadableQueue();
        assertEquals(3, restored.getDownloadable("removed").getStatus());
        assertEquals(2, restored.getDownloadable("unfinished").getStatus());

        DownloadManager.getInstance().remove("removed");
        // The removal intent is delivered before the file, the saved row, the live list and a
        // freshly restored queue are checked.
        deliverStartedServices();
        assertFalse(new File(DownloadManager.DOWNLOAD_PATH, "removed.apk").exists());
        assertNull(saved("removed"));
        assertNull(downloadable("removed"));
        assertNull(new DownloadableQueue().getDownloadable("removed"));

        serve("next.apk", 1024);
        download("next", "next.apk");
        // A download started after a removal still gets a notification id that differs from the
        // one still running.
        assertNotEquals(downloadable("unfinished").getNotificationId(), downloadable("next").getNotificationId());
        Host.idleUntil(() -> downloadable("unfinished").getStatus() == 3 && downloadable("next").getStatus() == 3);
    }

    @Test
    public void queueRefusesRepeatsAndEmptyIdsAndGoesOnAfterAFailure() throws Exception {
        DownloadableQueue queue = new DownloadableQueue();
        // push answers true for a new, non-empty id; a repeated id and an empty id are refused.
        assertTrue(queue.push(new Downloadable("waiting", "waiting", "", "")));
        assertFalse(queue.push(new Downloadable("waiting", "waiting", "", "")));
        assertFalse(queue.push(new Downloadable("", "empty", "", "")));

        serve("after.apk", 1024);
        // missing.apk is never served, so this download fails; the next one still completes, which
        // shows the queue moves on.
        download("failing", "missing.apk");
        download("after", "after.apk");
        Host.idleUntil(() -> downloadable("after").getStatus() == 3);
        assertEquals(4, downloadable("failing").getStatus());
        assertEquals(4, saved("failing").getStatus());
        assertEquals("failing下载失败", shadowOf(notification("failing")).getContentTitle().toString());
    }

    @Test
    public void screenListsDownloadsAndActsOnThem() throws Exception {
        serve("done.apk", 1024);
        serve("paused.apk", 16 * 1024 * 1024);
        download("done", "done.apk");
        Host.idleUntil(() -> downloadable("done").getStatus() == 3);
        download("failed", "missing.apk");
        Host.idleUntil(() -> downloadable("failed").getStatus() == 4);
        startAndWaitUntilTheTransferStarts("paused", "paused.apk");
        DownloadManager.getInstance().pause("paused");
        deliverStartedServices();

        module.open();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DownloadableManagerActivity.class.getName(), intent.getComponent().getClassName());
        DownloadableManagerActivity activity = Robolectric.buildActivity(DownloadableManagerActivity.class, intent).setup().get();
        // Each row pairs a status text with the button its status offers, for the done, failed and
        // paused rows.
        assertTrue(Host.texts(row(activity, "done")).containsAll(Arrays.asList("已下载", "安装")));
        assertTrue(Host.texts(row(activity, "failed")).containsAll(Arrays.asList("下载失败", "重试")));
        assertTrue(Host.texts(row(activity, "paused")).containsAll(Arrays.asList("已暂停", "开始")));

        // Clicking start on the paused row resumes it; once its intent reaches the service and the
        // download finishes, the row's button turns to install.
        Host.click(row(activity, "paused"), "开始");
        deliverStartedServices();
        Host.idleUntil(() -> Host.texts(row(activity, "paused")).contains("安装"));
        assertEquals(3, downloadable("paused").getStatus());

        // Deleting first shows a confirmation dialog; pressing its positive button makes the row
        // disappear from the list.
        row(activity, "done").findViewById(R.id.downloadable_delete_image_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("你确定要删除吗？", shadowOf(dialog).getMessage().toString());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> row(activity, "done") == null);
        deliverStartedServices();
        assertNull(downloadable("done"));
    }

    private View row(DownloadableManagerActivity activity, String name) {
        // The content view's first child is the ListView the activity set as its content.
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches on the row's shown texts, where the name equals the id; returns null if no
            // laid-out row has it.
            if (Host.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private byte[] serve(String name, int length) throws IOException {
        byte[] bytes = new byte[length];
        // Seeding with the length makes the bytes repeat exactly for a given size.
        new Random(length).nextBytes(bytes);
        Files.write(new File(served, name).toPath(), bytes);
        return bytes;
    }

    /** As JS calls it; Android then starts the service. */
    private void download(String id, String file) {
        module.download(map(id, file));
        deliverStartedServices();
    }

    private WritableMap map(String id, String file) {
        WritableMap map = Arguments.createMap();
        map.putString("id", id);
        // The name equals the id, which is why notification titles begin with the id.
        map.putString("name", id);
        map.putString("url", server.fileUrl(file));
        map.putString("icon", server.fileUrl("icon.png"));
        return map;
    }

    /** Starts a download as DownloadModule does, and runs the main looper until its transfer has told that it started. */
    private void startAndWaitUntilTheTransferStarts(String id, String file) throws Exception {
        // An array lets the anonymous callback set a flag that the lambda below reads.
        final boolean[] started = {false};
        // Built directly rather than through DownloadModule so that a callback can be attached
        // before DownloadManager.start.
        Downloadable downloadable = new Downloadable(map(id, file));
        downloadable.setDownloadCallback(new DownloadCallback() {
            @Override
            public void onStart() {
                started[0] = true;
            }

            @Override
            public void onProgress(long current, long count) {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess() {
            }
        });
        DownloadManager.getInstance().start(downloadable);
        deliverStartedServices();
        // Waiting for onStart means a later pause meets a transfer that has already begun.
        Host.idleUntil(() -> started[0]);
    }

    /** The Android host's part: it hands each started intent to the one running DownloadService. */
    private void deliverStartedServices() {
        Intent intent;
        // Loops until no started intent is left, so intents queued while handling a command are
        // delivered too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service is created once, from the first intent, and reused for every later
            // command in the test.
            if (service == null) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private static Downloadable downloadable(String id) {
        // Reads the live list held by DownloadManager, whereas saved() reads the database.
        return find(DownloadManager.getInstance().getDownloadables(), id);
    }

    private static Downloadable saved(String id) {
        return find(DownLoadDataBase.getInstance().getDownloadables(), id);
    }

    private static Downloadable find(List<Downloadable> downloadables, String id) {
        for (Downloadable downloadable : downloadables) {
            if (downloadable.getId().equals(id)) {
                return downloadable;
            }
        }
        return null;
    }

    private Notification notification(String id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Needs the download to be in the live list, because its notification id comes from there.
        return shadowOf(manager).getNotification(downloadable(id).getNotificationId());
    }

    private static void waitUntilTheLengthHolds(File file) throws Exception {
        // Returns once two samples taken 100 ms apart give the same length.
        long length;
        do {
            length = file.length();
            Thread.sleep(100);
        } while (file.length() != length);
    }
}
