/*
 * Declares an ARouter provider for order, user, feed, notice and QR-code operations, and for
 * opening several screens. Because it extends IProvider, an implementation is looked up through
 * ARouter navigation, for example through ServiceFactory.getSwanManager. Data methods report
 * results through an ApiCallback, with raw ResponseBody results for most calls. Screen methods
 * take a Context.
 */
package com.syvonix.finochat.services;

import android.app.Activity;
import android.content.Context;

import com.alibaba.android.arouter.facade.template.IProvider;

import okhttp3.ResponseBody;

public interface ISwanManager extends IProvider {

    void injectDrawApi(Activity activity);

    void unreadSummary(ApiCallback<ResponseBody> callback);

    void orderRecord(String startTime, int page, int pageSize, ApiCallback<ResponseBody> callback);

    void fetchDispatchOrders(String condition, int page, int pageSize, ApiCallback<ResponseBody> callback);

    void fetchRushOrders(String condition, int page, int pageSize, ApiCallback<ResponseBody> callback);

    void fetchUserDetail(String phone, ApiCallback<ResponseBody> callback);

    void fetchUserInfo(String phone, ApiCallback<ResponseBody> callback);

    void fetchMarketingClues(ApiCallback<ResponseBody> callback);

    /**
     * Unlike the fetch methods, this reports its result as a Boolean rather than a ResponseBody.
     */
    void updateOrderNotice(boolean dispatch, boolean rush, ApiCallback<Boolean> callback);

    void fetchOrderNotice(ApiCallback<ResponseBody> callback);

    void netDiskActivity(Context context);

    void noticeActivity(Context context);

    void orderRecordActivity(Context context);

    void personalActivity(Context context);

    void posterActivity(Context context);

    void orderActivity(Context context, int index);

    /**
     * share is a nullable Boolean, so callers can pass null as well as true or false.
     */
    void shareDiskActivity(Context context, @androidx.annotation.Nullable Boolean share);

    void fetchFeeds(int page, int pageSize, ApiCallback<ResponseBody> callback);

    void forwardArticle(String articleId, ApiCallback<ResponseBody> callback);

    /**
     * The result is delivered as a String through the callback rather than returned.
     */
    void qrCode(String content, ApiCallback<String> result);
}
