/*
 * Holds one Retrofit client, built with the Jackson converter and the RxJava adapter, and forwards
 * update-check calls to its JuheApiService proxy as Observables that send their request only when
 * subscribed. isWiFi is a standalone helper that reports whether the active, connected network is
 * Wi-Fi.
 */
package com.dormenix.agentapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.jackson.JacksonConverterFactory;

import rx.Observable;

public class OneHttpClient {

    /**
     * Created when the class loads, so the Retrofit setup in the constructor runs once per
     * process.
     */
    private static OneHttpClient ourInstance = new OneHttpClient();

    public static OneHttpClient getInstance() {
        return ourInstance;
    }

    private JuheApiService juheApiService;

    private OneHttpClient() {
        // The base URL comes from the agentapp.baseUrl system property, with a built-in default
        // when that property is unset.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("agentapp.baseUrl", "http://api.example"))
                .addConverterFactory(JacksonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();

        juheApiService = retrofit.create(JuheApiService.class);
    }

    public Observable<NetData> checkUpdate(HashMap<String, Object> params) {
        return juheApiService.checkUpdate(params);
    }

    public Observable<NetData> checkRNUpdate(HashMap<String, Object> params) {
        return juheApiService.checkRNUpdate(params);
    }

    public static boolean isWiFi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as not Wi-Fi; the type name is
        // compared ignoring case.
        if (netInfo != null && netInfo.isConnected()) {
            String type = netInfo.getTypeName();
            if (type.equalsIgnoreCase("WIFI")) {
                return true;
            }
        }

        return  false;
    }

}
