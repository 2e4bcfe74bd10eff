/*
 * Describes the one login call as a Retrofit interface: a form-encoded POST to a URL given per
 * call, with the user's credentials and device and app details as form fields. The raw response
 * body comes back as a String inside an RxJava Observable.
 */
package com.ixtenor.requestHandler;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {

    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url, @Field("username") String username, @Field("password") String password,
                             @Field("udid") String udid, @Field("app_code") String appCode, @Field("platform") String platform,
                             @Field("country") String country, @Field("app_version") String appVersion,
                             @Field("manufacturer") String manufacturer, @Field("model") String model,
                             @Field("os") String os, @Field("os_version") String osVersion, @Field("cpu_abi") String cpuAbi,
                             @Field("rooted") String rooted, @Field("vpn_type") String vpnType, @Field("login_type") String loginType,
                             @Field("custom_app_id") String customAppId, @Field("onesignal_id") String oneSignalId);
}
