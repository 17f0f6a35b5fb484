/*
 * Asks a server whether a newer React Native bundle exists and, if one is offered, downloads it as
 * a zip, unpacks it into a local folder and rebuilds the React context. check sends the native
 * version code and current bundle version. The main-thread response handler reads "update" and
 * "url", stores the URL in a field and opens a progress dialog that starts the download right
 * away. The download callbacks use the dialog, subtitle and progress bar fields that
 * showUpdateRNDialog fills, so init must run before check. After unzipping, the bundle version is
 * re-read from disk into MainApplication.RN_VERSION before the reload.
 */
package com.dormenix.agentapp.update;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.facebook.react.ReactInstanceManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.orhanobut.logger.Logger;
import com.dormenix.agentapp.MainApplication;
import com.dormenix.agentapp.R;
import com.dormenix.agentapp.constants.FilePath;
import com.dormenix.agentapp.network.NetData;
import com.dormenix.agentapp.network.OneHttpClient;
import com.dormenix.agentapp.utils.MapValueHelper;
import com.dormenix.agentapp.utils.ReadRNVersion;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RNUpdateChecker implements UpdateChecker {
    private Context context;
    private ReactInstanceManager reactInstanceManager;
    /**
     * These three view fields are set in showUpdateRNDialog and read later by the download
     * callbacks.
     */
    private DialogPlus dialog;
    private TextView subTitleTextView;
    private NumberProgressBar progressBar;
    /**
     * Set from the server response just before the dialog opens; updateRN downloads from this URL.
     */
    private String rnUrl;

    /**
     * Does nothing, so this checker never hands control to another checker.
     */
    @Override
    public void setNextUpdateChecker(UpdateChecker updateChecker) {

    }

    /**
     * Stores the activity and React manager; check must not run before this, since the dialog,
     * download and reload all use them.
     */
    @Override
    public void init(Activity context, ReactInstanceManager reactInstanceManager) {
        this.context = context;
        this.reactInstanceManager = reactInstanceManager;
    }

    @Override
    public void check() {
        // Sends the values held in MainApplication; RN_VERSION is replaced after a successful
        // install, so a later check reports the new bundle version.
        checkRnUpdate(MainApplication.VERSION_CODE, MainApplication.RN_VERSION);
    }

    public void checkRnUpdate(int nativeVersion, int rnVersion) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("native_version", nativeVersion);
        param.put("rn_version", rnVersion);

        // The request runs on the io scheduler and results arrive on the main thread, so onNext
        // can build and show the dialog.
        OneHttpClient.getInstance().checkRNUpdate(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only logged: no dialog appears and nothing retries.
                        Logger.e(e.getMessage());
                    }

                    @Override
                    public void onNext(NetData netData) {
                        MapValueHelper valueDic = netData.getMapValueHelper();
                        // getBool gives false for a missing or non-Boolean value, so a malformed
                        // response counts as no update.
                        boolean update = valueDic.getBool("update");
                        Log.i("yqwb", update + "_update");
                        if (update) {
                            rnUrl = valueDic.getString("url");
                            showUpdateRNDialog();
                        }
                    }
                });
    }

    private void showUpdateRNDialog() {
        dialog = DialogPlus.newDialog(context)
                .setHeader(R.layout.dialog_header_view)
                .setFooter(R.layout.dialog_footer_view)
                .setContentHolder(new ViewHolder(R.layout.dialog_update_view))
                .setGravity(Gravity.CENTER)
                .setCancelable(false)
                .create();

        View headerView = dialog.getHeaderView();
        View footerView = dialog.getFooterView();
        TextView dialogTitleTextView = (TextView) headerView.findViewById(R.id.dialog_title_text_view);

        // Kept in fields because onProgress rewrites the subtitle and bar on every progress event.
        subTitleTextView = (TextView) headerView.findViewById(R.id.dialog_sub_title_text_view);
        TextView footerTitleTextView = (TextView) footerView.findViewById(R.id.dialog_footer_title_text_view);
        progressBar = (NumberProgressBar) dialog.getHolderView().findViewById(R.id.dialog_update_progress_bar);

        dialogTitleTextView.setText("正在更新...");
        subTitleTextView.setText("");
        footerTitleTextView.setText("");

        Button confirmButton = (Button) footerView.findViewById(R.id.dialog_confirm_button);
        Button closeButton = (Button) footerView.findViewById(R.id.dialog_close_button);
        // With both buttons hidden and the dialog not cancelable, the user cannot close it; only
        // onSuccess or onFailure dismiss it.
        confirmButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

        dialog.show();

        updateRN();
    }

    private boolean updateRN() {
        // The client uses the registry from getSchemeRegistry: plain sockets for http on port 80
        // and SSL for https on 443.
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(getSchemeRegistry());
        asyncHttpClient.get(context, rnUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Bytes become megabytes, e.g. 1572864 of 3145728 bytes shows "1.50M/3.00M" and
                // sets the bar to 50.
                float downloadSize = bytesWritten * 1.0f / 1024 / 1024;
                float totalS = totalSize * 1.0f / 1024 / 1024;
                String current = String.format("%.2fM/%.2fM", downloadSize, totalS);
                subTitleTextView.setText(current);
                progressBar.setProgress((int) (bytesWritten * 1.0 / totalSize * 100));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The whole body arrives in memory and is written to ZIP_LOCAL_PATH in one write.
                try {
                    File update = new File(FilePath.ZIP_LOCAL_PATH);

                    FileOutputStream fileOutputStream = new FileOutputStream(update);
                    try (BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream)) {
                        bos.write(responseBody);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Calls onFailure directly, so a write error dismisses the dialog and shows
                    // the same toast as a network failure; the return skips unzipping.
                    onFailure(statusCode, headers, responseBody, e);
                    return;
                }

                File localFile = new File(FilePath.ZIP_LOCAL_PATH);
                File rnLocalFile = new File(FilePath.LOCAL_PATH);

                // mkdir creates only the last path level, so the parent of LOCAL_PATH must already
                // exist.
                if (!(rnLocalFile.exists())) {
                    rnLocalFile.mkdir();
                }

                try {
                    // Unpacks over any earlier contents; a file already present is truncated and
                    // rewritten by FileOutputStream.
                    UnZipFolder(localFile, FilePath.LOCAL_PATH);
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailure(statusCode, headers, responseBody, e);
                    return;
                }

                dialog.dismiss();

                // The version comes from the unpacked files; ReadRNVersion yields 0 if that file
                // is missing or unreadable.
                MainApplication.RN_VERSION = ReadRNVersion.getRnVersion(FilePath.RN_VERSION_PATH);
                // Rebuilds the React context in the background only after the files are in place
                // and the version is updated.
                reactInstanceManager.recreateReactContextInBackground();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any failure path ends here: the blocking dialog closes and a long toast is
                // shown.
                dialog.dismiss();
                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
            }
        });
        return true;
    }

    /**
     * Reads entries one after another from a single stream; directory entries become folders and
     * file entries are copied from the stream in 1 KB chunks.
     */
    public static void UnZipFolder(File zipFile, String targetDir) throws Exception {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;
        // entries resolving outside the target directory are skipped
        String canonicalTarget = new File(targetDir).getCanonicalPath() + File.separator;
        while ((entry = zis.getNextEntry()) != null) {
            String entryName = entry.getName();
            if (entry.isDirectory()) {
                // Directory entry names end with a separator, so dropping the last character turns
                // "assets/" into "assets".
                String currentFolder = entryName.substring(0, entryName.length() - 1);
                File directory = new File(targetDir + File.separator + currentFolder);
                if (!directory.getCanonicalPath().startsWith(canonicalTarget)) {
                    continue;
                }
                directory.mkdirs();
            } else {
                Log.e("ContentValues", targetDir + File.separator + entryName);

                File file = new File(targetDir + File.separator + entryName);
                if (!file.getCanonicalPath().startsWith(canonicalTarget)) {
                    continue;
                }

                // Parent folders are created here too, because a file entry may come before its
                // directory entry or have none.
                if (!file.exists()) {
                    Log.e("ContentValues", "Create the file:" + targetDir + File.separator + entryName);
                    file.getParentFile().mkdirs();// 如果指定文件的目录不存在,则创建之.
                    file.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(file);
                int len;
                byte[] buf = new byte[1024];
                // read returns -1 at the end of the current entry, not of the archive, so this
                // loop copies exactly one entry.
                while ((len = zis.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    fos.flush();
                }
                fos.close();
            }
        }
        zis.close();
    }

    /**
     * Any exception while building the registry makes this return null instead of throwing.
     */
    private static SchemeRegistry getSchemeRegistry() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            BasicHttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            return registry;
        } catch (Exception e) {
            return null;
        }
    }
}
