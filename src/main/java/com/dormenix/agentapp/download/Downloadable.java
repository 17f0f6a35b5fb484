/*
 * Holds one download's identity, file path and status, and passes transfer events on to an
 * optional callback. Each event method sets the status first, 1 on start, 3 on success and 4 on
 * failure, and only then calls the callback, so a callback that reads getStatus sees the new
 * value. Progress leaves the status unchanged.
 */
package com.dormenix.agentapp.download;

import com.facebook.react.bridge.ReadableMap;

import java.io.Serializable;

public class Downloadable implements Serializable {
    private String id;
    private String name;
    private String url;
    private String icon;
    private String path;
    // 0: 等待中 1: 下载中 2: 已暂停 3: 已下载 4: 下载失败
    private int status;
    /**
     * Not stored in the saved row, so it reads 0 on restored objects until it is set.
     */
    private int notificationId;
    /**
     * Transient, so a serialized copy arrives without a callback; the null checks cover that case
     * and a callback that was never set.
     */
    private transient DownloadCallback downloadCallback;

    /**
     * Reads the four keys a JS caller passes; path stays null and status 0 until they are set.
     */
    public Downloadable(ReadableMap readableMap) {
        this(readableMap.getString("id"), readableMap.getString("name"),
                readableMap.getString("url"), readableMap.getString("icon"));
    }

    Downloadable(String id, String name, String url, String icon) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setDownloadCallback(DownloadCallback downloadCallback) {
        this.downloadCallback = downloadCallback;
    }

    void onStart() {
        status = 1;
        if (downloadCallback != null) {
            downloadCallback.onStart();
        }
    }

    void onProgress(long current, long count) {
        if (downloadCallback != null) {
            downloadCallback.onProgress(current, count);
        }
    }

    void onSuccess() {
        status = 3;
        if (downloadCallback != null) {
            downloadCallback.onSuccess();
        }
    }

    void onFailure() {
        status = 4;
        if (downloadCallback != null) {
            downloadCallback.onFailure();
        }
    }
}
