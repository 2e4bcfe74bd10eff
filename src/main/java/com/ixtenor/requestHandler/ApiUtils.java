/*
 * Builds a fresh Retrofit client on each call, with plain-string response bodies and calls adapted
 * to RxJava 2 Observables.
 */
package com.ixtenor.requestHandler;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {

    // Every call names its full URL; Retrofit still needs a base one.
    private static final String BASE_URL = "http://localhost/";

    /**
     * Nothing is cached: every call creates a new Retrofit instance and a new proxy for
     * APIService.
     */
    public static APIService getAPIService() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(APIService.class);
    }
}
