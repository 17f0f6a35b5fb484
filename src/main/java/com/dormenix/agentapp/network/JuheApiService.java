/*
 * Declares the Retrofit GET endpoints for the native and React Native update checks; each map
 * entry becomes a query parameter, and the reply is parsed into NetData.
 */
package com.dormenix.agentapp.network;

import java.util.HashMap;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import rx.Observable;

interface JuheApiService {

    @GET("/1.0/agent_app/check_update")
    Observable<NetData> checkUpdate(@QueryMap HashMap<String, Object> params);

    @GET("/1.0/agent_app/check_rn_update")
    Observable<NetData> checkRNUpdate(@QueryMap HashMap<String, Object> params);

}
