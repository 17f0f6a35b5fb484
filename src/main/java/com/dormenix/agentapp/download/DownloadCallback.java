/*
 * Lets a list row follow one download's start, byte progress and outcome.
 */
package com.dormenix.agentapp.download;

interface DownloadCallback {

    void onStart();

    void onProgress(long current, long count);

    void onFailure();

    void onSuccess();
}
