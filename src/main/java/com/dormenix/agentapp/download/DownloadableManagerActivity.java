/*
 * Shows the download list in a ListView built in code, with no layout file, and hands the adapter
 * DownloadManager's current list when the screen is created.
 */
package com.dormenix.agentapp.download;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

public class DownloadableManagerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        listView.setAdapter(new DownloadableManagerAdapter(this, DownloadManager.getInstance().getDownloadables()));
        setContentView(listView);
    }
}
