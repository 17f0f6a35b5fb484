/*
 * Drives the app's update flow end to end under Robolectric. Each test writes a
 * release.properties, an app.apk and sometimes a bundle.zip into a temporary release folder that
 * UpdateServer serves, starts MainActivity, and then watches the resulting dialog texts, toasts,
 * started activities and files. setUp must run first, since it points UpdateServer at the new
 * folder and gives the app its permissions and signature. The APK path compares the downloaded
 * archive's package and signature, set through archiveSignedWith, with the installed app's, while
 * the bundle path checks that RN_VERSION and the loaded bundle file change only on success.
 */
package com.dormenix.agentapp.update;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.view.View;

import com.dormenix.agentapp.Host;
import com.dormenix.agentapp.MainActivity;
import com.dormenix.agentapp.MainApplication;
import com.dormenix.agentapp.constants.FilePath;
import com.dormenix.agentapp.download.DownloadManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import updateserver.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * One signature is given to the installed app in setUp and to every archive meant to pass, so
     * a match means the signatures are equal.
     */
    private static final Signature APP_SIGNATURE = new Signature("0a0b0c");

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private MainApplication app;
    private File release;

    @Before
    public void setUp() throws IOException {
        // The cast holds because Robolectric builds the manifest's application class.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        Host.keepStorage();
        // TemporaryFolder gives each test a new empty folder, so no release file carries over from
        // one test to the next.
        release = temporaryFolder.newFolder("release");
        UpdateServer.serve(release);
        // Both permissions start out granted; the storage test takes one back itself to reach the
        // permission callback.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Sets the installed package's signatures, which the downloaded archive's signatures are
        // compared against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{APP_SIGNATURE};
    }

    @Test
    public void newerApkIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Version code 2 with the app's own build brings up the APK offer; the returned bytes are
        // what the download must reproduce.
        byte[] apk = writeRelease(2, MainApplication.AGENT_BUILD, 0);
        archiveSignedWith(app.getPackageName(), APP_SIGNATURE);
        MainActivity activity = startAndShowApkDialog();

        Host.click(content(activity), "更新");
        // Waits until the update has queued an activity start, which is the installer intent read
        // below.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("com.dormenix.agentapp.fileProvider", intent.getData().getAuthority());
        assertArrayEquals(apk, Files.readAllBytes(new File(UpdateChecker.DOWNLOAD_PATH).toPath()));
        // The progress text shows done and total in MiB with two decimals: 307200 / 1048576 =
        // 0.29296875, so the dialog must read "0.29M/0.29M".
        assertTrue(Host.texts(content(activity)).toString(),
                Host.texts(content(activity)).contains(String.format("%.2fM/%.2fM", apk.length / 1048576f, apk.length / 1048576f)));
    }

    @Test
    public void storageGrantedLaterCreatesTheDownloadFolderAndRunsTheUpdateChain() throws Exception {
        writeRelease(2, MainApplication.AGENT_BUILD, 0);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity starts without storage permission, and the folder is deleted afterwards, so
        // only the callback below can recreate it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File folder = new File(DownloadManager.DOWNLOAD_PATH);
        deleteAll(folder);

        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(folder.isDirectory());

        deleteAll(folder);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 with phone state denied but storage granted must still create the folder
        // and go on to the check that shows the new-version dialog.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(folder.isDirectory());
        Host.idleUntil(() -> Host.texts(content(activity)).contains("有新版本"));
    }

    @Test
    public void apkOfAnotherPackageOrSignatureIsNotInstalled() throws Exception {
        // This release differs from the running app by its build number, which is enough to bring
        // up the dialog.
        writeRelease(1, MainApplication.AGENT_BUILD + 1, 0);
        // The first archive has the app's package with another signature, and the second has
        // another package with the app's signature; each must show the install failure with a
        // retry button and start no installer.
        String[][] archives = {{app.getPackageName(), "0d0e0f"}, {"com.example.other", APP_SIGNATURE.toCharsString()}};
        for (String[] archive : archives) {
            archiveSignedWith(archive[0], new Signature(archive[1]));
            MainActivity activity = startAndShowApkDialog();
            Host.click(content(activity), "更新");
            Host.idleUntil(() -> Host.texts(content(activity)).contains("安装失败"));
            assertTrue(Host.texts(content(activity)).contains("重试"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void failedApkDownloadOffersRetryAndCancelCloses() throws Exception {
        writeRelease(2, MainApplication.AGENT_BUILD, 0);
        // Deleting app.apk after writing the properties keeps the offer but makes the download
        // itself fail.
        new File(release, "app.apk").delete();
        MainActivity activity = startAndShowApkDialog();
        Host.click(content(activity), "更新");
        Host.idleUntil(() -> Host.texts(content(activity)).contains("下载失败"));
        assertTrue(Host.texts(content(activity)).contains("重试"));

        Host.click(content(activity), "取消");
        Host.idleUntil(() -> !Host.texts(content(activity)).contains("有新版本"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noNewerApkRunsTheBundleCheckAndHotUpdateSwitchesTheBundle() throws Exception {
        int rnVersion = MainApplication.RN_VERSION + 1;
        // The app's own version code and build offer no APK, so only the higher rn_version is left
        // to act on.
        writeRelease(MainApplication.VERSION_CODE, MainApplication.AGENT_BUILD, rnVersion);
        writeBundleZip(rnVersion, "console.log('hot update');");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Host.idleUntil(() -> MainApplication.RN_VERSION == rnVersion);
        assertFalse(Host.texts(content(activity)).contains("有新版本"));
        assertEquals("console.log('hot update');",
                new String(Files.readAllBytes(new File(FilePath.BUNDLE_PATH).toPath()), StandardCharsets.UTF_8));
        // getJSBundleFile reports the bundle the current React context loaded, which is
        // BUILT_IN_BUNDLE when the host names none, so this shows the context was rebuilt from the
        // downloaded file.
        assertEquals(FilePath.BUNDLE_PATH, app.getReactNativeHost().getReactInstanceManager().getJSBundleFile());
    }

    @Test
    public void failedBundleDownloadUnpackOrWriteClosesTheDialogWithAToast() throws Exception {
        // The release announces rnVersion + 1, and each of the three failures below must leave
        // RN_VERSION at rnVersion.
        int rnVersion = MainApplication.RN_VERSION;
        writeRelease(MainApplication.VERSION_CODE, MainApplication.AGENT_BUILD, rnVersion + 1);
        // No bundle.zip exists yet in this fresh release folder, so the first attempt fails at the
        // download.
        bundleUpdateFails(rnVersion);

        // an archive that breaks off within its first entry
        writeBundleZip(rnVersion + 1, "console.log('cut short');");
        File zip = new File(release, "bundle.zip");
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 60));
        bundleUpdateFails(rnVersion);

        // the archive can't be written where it goes
        writeBundleZip(rnVersion + 1, "console.log('no folder');");
        deleteAll(new File(FilePath.LOCAL_PATH));
        bundleUpdateFails(rnVersion);
    }

    private void bundleUpdateFails(int rnVersion) throws Exception {
        // Counting toasts before the start lets this helper run several times in one test and
        // still wait for a new toast.
        int toasts = ShadowToast.shownToastCount();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Host.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertFalse(Host.texts(content(activity)).contains("正在更新..."));
        assertEquals(rnVersion, MainApplication.RN_VERSION);
    }

    @Test
    public void zipEntriesThatWouldLandOutsideTheTargetAreSkipped() throws Exception {
        // Builds an archive with an entry whose name climbs out of the target through "..", a
        // directory entry, and a file inside that directory.
        File zip = temporaryFolder.newFile("evil.zip");
        File target = temporaryFolder.newFolder("target");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (String name : new String[]{"../outside.txt", "dir/", "dir/inside.txt"}) {
            out.putNextEntry(new ZipEntry(name));
            // Directory entries carry no data; each file entry holds its own name, so the output
            // can be checked.
            if (!name.endsWith("/")) {
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        out.close();

        RNUpdateChecker.UnZipFolder(zip, target.getPath());

        // "../outside.txt" would resolve into target's parent, so UnZipFolder must skip it while
        // still writing the file under dir/.
        assertFalse(new File(target.getParentFile(), "outside.txt").exists());
        assertEquals("dir/inside.txt", new String(Files.readAllBytes(new File(target, "dir/inside.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty directory; listFiles returns
     * null for a plain file or a missing path, so both end at the single delete.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }

    private MainActivity startAndShowApkDialog() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> Host.texts(content(activity)).contains("有新版本"));
        assertTrue(Host.texts(content(activity)).contains("取消"));
        return activity;
    }

    private static View content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    private byte[] writeRelease(int versionCode, int build, int rnVersion) throws IOException {
        // rn_native_version is always the app's VERSION_CODE, while version_code, build and
        // rn_version come from the caller.
        String properties = "version_code=" + versionCode + "\nbuild=" + build
                + "\nrn_native_version=" + MainApplication.VERSION_CODE + "\nrn_version=" + rnVersion + "\n";
        Files.write(new File(release, "release.properties").toPath(), properties.getBytes(StandardCharsets.UTF_8));
        // 300 * 1024 = 307200 bytes from a Random seeded with 1, so every call writes the same
        // bytes.
        byte[] apk = new byte[300 * 1024];
        new Random(1).nextBytes(apk);
        Files.write(new File(release, "app.apk").toPath(), apk);
        return apk;
    }

    private void writeBundleZip(int rnVersion, String bundle) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(release, "bundle.zip")));
        // The bundle entry is named by FilePath.JS_BUNDLE_LOCAL_FILE, and version.txt holds the
        // version as decimal text, for example "3".
        out.putNextEntry(new ZipEntry(FilePath.JS_BUNDLE_LOCAL_FILE));
        out.write(bundle.getBytes(StandardCharsets.UTF_8));
        out.putNextEntry(new ZipEntry("version.txt"));
        out.write(String.valueOf(rnVersion).getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private void archiveSignedWith(String packageName, Signature signature) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[]{signature};
        // Registers this package info for the file at DOWNLOAD_PATH, so the app's archive check
        // reads these values instead of the random bytes of app.apk.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(UpdateChecker.DOWNLOAD_PATH, archive);
    }
}
