/*
 * Asks the server whether a newer native APK exists and, if one does, walks the user through
 * download and install in a dialog that cannot be cancelled. Otherwise it hands control to the
 * next checker in the chain. check sends agent_id, read through SystemUtils.getStringMeta, and
 * onNext compares the returned version_code and build with the running app's values. The confirm
 * button first downloads the APK to DOWNLOAD_PATH and then acts as install. install opens the
 * system installer only for an archive whose package name and signatures match the installed app.
 * init must run before check, because the request and the dialog use the stored Activity.
 */
package com.dormenix.agentapp.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.facebook.react.ReactInstanceManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.orhanobut.logger.Logger;
import com.dormenix.agentapp.MainApplication;
import com.dormenix.agentapp.R;
import com.dormenix.agentapp.network.NetData;
import com.dormenix.agentapp.network.OneHttpClient;
import com.dormenix.agentapp.utils.MapValueHelper;
import com.dormenix.agentapp.utils.SystemUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ApkUpdateChecker implements UpdateChecker {
    private Activity activity;
    private Context context;
    private String url;
    /**
     * These views are assigned in showUpdateNativeDialog and are updated later by the download
     * callbacks, so they are valid only once the dialog exists.
     */
    private Button confirmButton;
    private UpdateChecker nextUpdateChecker;

    private TextView subTitleTextView;
    private NumberProgressBar progressBar;

    /**
     * Kept so the close button can cancel a running download; it stays set after the transfer
     * ends.
     */
    private RequestHandle requestHandle;
    /**
     * Set only in onSuccess; while it is null, install shows the failure text instead of launching
     * anything.
     */
    private File apkFile;

    @Override
    public void init(Activity activity, ReactInstanceManager reactInstanceManager) {
        this.activity = activity;
        this.context = activity;
    }

    @Override
    public void check() {
        checkNativeUpdate(MainApplication.VERSION_CODE, MainApplication.AGENT_BUILD);
    }

    @Override
    public void setNextUpdateChecker(UpdateChecker updateChecker) {
        this.nextUpdateChecker = updateChecker;
    }

    /**
     * The request runs on the io scheduler and results arrive on the main thread, so onNext may
     * touch views. An error is only logged and does not call the next checker, which ends the
     * chain.
     */
    private void checkNativeUpdate(final int versionCode, final int build) {
        String agentId = SystemUtils.getStringMeta(activity, "AGENT_ID");

        HashMap<String, Object> params = new HashMap<>();
        params.put("agent_id", agentId);

        OneHttpClient.getInstance().checkUpdate(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<NetData>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) { Logger.e(e.getMessage()); }

                    @Override
                    public void onNext(NetData netData) {
                        MapValueHelper helper = netData.getMapValueHelper();
                        final int newVersionCode = helper.getInt("version_code");
                        final int newBuild = helper.getInt("build");

                        url = helper.getString("url");

                        // Either counter being higher triggers the dialog: with installed version
                        // 5, build 3, a server reply of 5/4 shows it, and so does 4/9 because 9 >
                        // 3. Only when neither value is higher does the chain move on.
                        if (newVersionCode > versionCode || newBuild > build) {
                            // 更新版本
                            showUpdateNativeDialog();
                        } else {
                            if (nextUpdateChecker != null) {
                                nextUpdateChecker.check();
                            }
                        }
                    }
                });
    }

    /**
     * Because setCancelable(false) is used, back presses and outside taps do nothing; the dialog
     * closes only through closeButton, which also cancels any running download.
     */
    private void showUpdateNativeDialog() {

        final DialogPlus dialog = DialogPlus.newDialog(context)
                .setHeader(R.layout.dialog_header_view)
                .setFooter(R.layout.dialog_footer_view)
                .setContentHolder(new ViewHolder(R.layout.dialog_update_view))
                .setGravity(Gravity.CENTER)
                .setCancelable(false)
                .create();

        View headerView = dialog.getHeaderView();
        View footerView = dialog.getFooterView();
        TextView titleTextView = (TextView) headerView.findViewById(R.id.dialog_title_text_view);
        subTitleTextView = (TextView) headerView.findViewById(R.id.dialog_sub_title_text_view);
        TextView footerTitleTextView = (TextView) footerView.findViewById(R.id.dialog_footer_title_text_view);
        confirmButton = (Button) footerView.findViewById(R.id.dialog_confirm_button);
        Button closeButton = (Button) footerView.findViewById(R.id.dialog_close_button);

        progressBar = (NumberProgressBar) dialog.getHolderView().findViewById(R.id.dialog_update_progress_bar);

        titleTextView.setText("有新版本");
        confirmButton.setText("更新");
        subTitleTextView.setText("");
        footerTitleTextView.setText("");
        closeButton.setText("取消");

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text doubles as state. After onSuccess sets the install label, a tap
                // installs; any other label, including the retry label, starts a fresh download.
                // The button is disabled only when updateNative reports a started request.
                if (confirmButton.getText().equals("安装")) {
                    install();
                } else {
                    boolean result = updateNative();
                    confirmButton.setEnabled(!result);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (requestHandle != null) {
                    requestHandle.cancel(true);
                }

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Returns false, leaving the button enabled, only when the parent folder of DOWNLOAD_PATH is
     * missing and cannot be created. Otherwise it starts an asynchronous GET of url into that file
     * and returns true before any byte arrives.
     */
    private boolean updateNative() {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(getSchemeRegistry());

        File file = new File(DOWNLOAD_PATH);
        File dir = file.getParentFile();
        if (!dir.exists()) {
            boolean result = dir.mkdirs();
            if (!result) {
                return false;
            }
        }

        requestHandle = asyncHttpClient.get(context, url, null, new FileAsyncHttpResponseHandler(file){

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Sizes are shown in MiB with two decimals and the bar in whole percent: 524288 of
                // 2097152 bytes gives 0.50M/2.00M and 25.
                subTitleTextView.setText(String.format("%.2fM/%.2fM", bytesWritten * 1.0f / 1024 / 1024, totalSize * 1.0f / 1024 / 1024));
                progressBar.setProgress((int) (bytesWritten * 1.0 / totalSize * 100));
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                subTitleTextView.setText("下载失败");
                confirmButton.setText("重试");
                confirmButton.setEnabled(true);
            }

            @Override
            public void onSuccess(int i, Header[] headers, File file) {
                // apkFile must be set before install runs, because install reads the field and not
                // this parameter.
                apkFile = file;
                confirmButton.setText("安装");
                confirmButton.setEnabled(true);
                install();
            }
        });

        return true;
    }

    private void install() {
        // A downloaded archive that fails the signature check is refused before any intent is
        // built.
        if (apkFile != null && !isSignedLikeInstalledApp(apkFile)) {
            subTitleTextView.setText("安装失败");
            confirmButton.setText("重试");
            return;
        }
        // From Android N a file Uri cannot be shared with another app, so the APK is passed as a
        // content Uri from the FileProvider registered under the package name plus .fileProvider,
        // with read permission granted to the installer.
        if (apkFile != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(i);
        } else {
            if (apkFile != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                subTitleTextView.setText("安装失败");
                confirmButton.setText("重试");
            }
        }
    }

    /**
     * Accepts the file only if it parses as a package, has this app's package name, and has a
     * non-empty signature array equal element by element to the installed one; any exception
     * counts as a mismatch.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers plain sockets on port 80 and the default SSL socket factory on port 443 for the
     * AsyncHttpClient that updateNative creates.
     */
    private static SchemeRegistry getSchemeRegistry() {
        try {
            // default trust store and hostname verification for https
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            return registry;
        } catch (Exception e) {
            return null;
        }
    }


}
