/*
 * Callback pair that reports whether a download finished or failed.
 */
package com.dormenix.agentapp.download;

interface DownloadListener {

    void onSuccess(Downloadable downloadable);

    void onFailure(Downloadable downloadable);
}
