/*
 * List adapter for the download manager screen. Each row shows one queued item's icon, name and
 * state, and its buttons send pause, resume or remove to DownloadManager. getView draws the row
 * from the item's status, then attaches a DownloadCallback to the item whose methods redraw that
 * row's controls in place. Because rows are recycled, the item last bound to a view is kept as the
 * name view's tag. showProgress switches a row between progress-bar mode and status-text mode.
 */
package com.dormenix.agentapp.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dormenix.agentapp.R;
import com.dormenix.agentapp.utils.ViewHolder;

import java.io.File;
import java.util.List;

public class DownloadableManagerAdapter extends BaseAdapter {
    private Context context;
    /**
     * Shared with the caller; deleting a row removes the item from this list directly.
     */
    private List<Downloadable> listOfDownloadables;

    public DownloadableManagerAdapter(Context context, List<Downloadable> listOfDownloadables) {
        this.context = context;
        this.listOfDownloadables = listOfDownloadables;
    }

    @Override
    public int getCount() {
        return listOfDownloadables.size();
    }

    @Override
    public Downloadable getItem(int i) {
        return listOfDownloadables.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids shift when rows are removed.
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        View view;
        if (convertView == null) {
            view = View.inflate(context, R.layout.item_list_downloadable_manager, null);
        } else {
            view = convertView;
        }
        ImageView iconImageView = ViewHolder.get(view, R.id.downloadable_icon_image_view);
        TextView nameTextView = ViewHolder.get(view, R.id.downloadable_name_text_view);
        ImageButton deleteImageButton = ViewHolder.get(view, R.id.downloadable_delete_image_button);


        TextView progressTextView = ViewHolder.get(view, R.id.downloadable_progress_text_view);
        TextView statusTextView = ViewHolder.get(view, R.id.downloadable_status_text_view);
        Button actionButton = ViewHolder.get(view, R.id.downloadable_action_button);
        final NumberProgressBar progressBar = ViewHolder.get(view, R.id.dialog_update_progress_bar);

        final Downloadable downloadable = getItem(i);
        nameTextView.setText(downloadable.getName());
        ImageLoader.getInstance().displayImage(downloadable.getIcon(), iconImageView);

        // Status codes used across the download package: 0 waiting, 1 downloading, 2 paused, 3 the
        // state whose button launches the installer, 4 the state whose button retries through
        // resume.
        switch (downloadable.getStatus()) {
            case 1:
                showProgress(true, "暂停", "", actionButton, statusTextView, progressTextView, progressBar);
                // The bar starts at zero on each redraw, and the attached callback refills it on
                // the next progress event.
                progressBar.setProgress(0);
                break;
            case 3:
                showProgress(false, "安装", "已下载", actionButton, statusTextView, progressTextView, progressBar);
                break;
            case 4:
                showProgress(false, "重试", "下载失败", actionButton, statusTextView, progressTextView, progressBar);
                break;
            case 0:
                showProgress(false, "暂停", "等待中", actionButton, statusTextView, progressTextView, progressBar);
                break;
            case 2:
                showProgress(false, "开始", "已暂停", actionButton, statusTextView, progressTextView, progressBar);
                break;
        }

        // 复用的视图先解除旧条目的回调
        Downloadable tag = (Downloadable) nameTextView.getTag();
        if (tag != null) {
            tag.setDownloadCallback(null);
        }
        nameTextView.setTag(downloadable);
        // Setting a new callback replaces the item's old one, so the latest getView for an item
        // wins; an item that scrolled off keeps pointing at its last view until that view is
        // reused and detached.
        downloadable.setDownloadCallback(new DownloadCallback() {
            @Override
            public void onStart() {
                showProgress(true, "暂停", "", actionButton, statusTextView, progressTextView, progressBar);
            }

            @Override
            public void onProgress(long current, long count) {
                // Sizes are shown in mebibytes to two decimals; 5,242,880 of 10,485,760 bytes
                // shows 5.00M/10.00M.
                progressTextView.setText(String.format("%.2fM/%.2fM", current * 1.0f / 1024 / 1024, count * 1.0f / 1024 / 1024));
                // Percent as an int: 3,000,000 of 12,000,000 bytes gives 25. A count of 0 gives
                // NaN or infinity, which the cast turns into 0 or Integer.MAX_VALUE.
                progressBar.setProgress((int) (current * 1.0 / count * 100));
            }

            @Override
            public void onFailure() {
                showProgress(false, "重试", "下载失败", actionButton, statusTextView, progressTextView, progressBar);
            }

            @Override
            public void onSuccess() {
                showProgress(false, "安装", "已下载", actionButton, statusTextView, progressTextView, progressBar);
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button acts on the item's current status, not on the label it shows.
                switch (downloadable.getStatus()) {
                    case 1:
                    case 0:
                        DownloadManager.getInstance().pause(downloadable.getId());
                        // The row is redrawn as paused at once, because the service handles the
                        // intent later and only then changes the status.
                        showProgress(false, "开始", "已暂停", actionButton, statusTextView, progressTextView, progressBar);
                        break;
                    case 2:
                        DownloadManager.getInstance().resume(downloadable.getId());
                        DownloadableManagerAdapter.this.notifyDataSetChanged();
                        showProgress(false, "暂停", "等待中", actionButton, statusTextView, progressTextView, progressBar);
                        break;
                    case 4:
                        // A failed item is retried through resume, which puts it back on the wait
                        // list as waiting.
                        DownloadManager.getInstance().resume(downloadable.getId());
                        DownloadableManagerAdapter.this.notifyDataSetChanged();
                        break;
                    case 3:
                        // The file is the APK path the service set when the item was first queued.
                        File file = new File(downloadable.getPath());
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // SDK 版本 >= 7.0 时通过 FileProvider 获取 Uri
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The same authority the service uses after a successful download.
                            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        } else {
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        }
                        context.startActivity(intent);
                        break;
                }
            }
        });


        deleteImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion asks for confirmation first; the negative button has no listener and
                // just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("你确定要删除吗？").setTitle("提示");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The service deletes the file, the database row and the queue entry; the
                        // item is also dropped from the adapter's list, so the row disappears at
                        // once.
                        DownloadManager.getInstance().remove(downloadable.getId());
                        listOfDownloadables.remove(downloadable);
                        DownloadableManagerAdapter.this.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.create().show();
            }
        });

        return view;
    }


    /**
     * Button and status texts are set in both modes; only visibility differs. Downloading shows
     * the progress text and bar and hides the status text, and the other mode does the reverse.
     */
    public void showProgress(boolean downloading, String actionButtonText, String statusText, Button actionButton, TextView statusTextView, TextView progressTextView, NumberProgressBar progressBar) {
        if (downloading) {
            actionButton.setText(actionButtonText);
            statusTextView.setText(statusText);
            statusTextView.setVisibility(View.GONE);
            progressTextView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            actionButton.setText(actionButtonText);
            statusTextView.setText(statusText);
            statusTextView.setVisibility(View.VISIBLE);
            progressTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

        }
    }
}
