package com.syvonix.finochat.services;

import android.app.Activity;
import android.content.Context;

import com.alibaba.android.arouter.facade.template.c;

import o.j0;

public interface ISwanManager extends c {

    void injectDrawApi(Activity activity);

    void unreadSummary(ApiCallback<j0> callback);

    void orderRecord(String startTime, int page, int pageSize, ApiCallback<j0> callback);

    void fetchDispatchOrders(String condition, int page, int pageSize, ApiCallback<j0> callback);

    void fetchRushOrders(String condition, int page, int pageSize, ApiCallback<j0> callback);

    void fetchUserDetail(String phone, ApiCallback<j0> callback);

    void fetchUserInfo(String phone, ApiCallback<j0> callback);

    void fetchMarketingClues(ApiCallback<j0> callback);

    void updateOrderNotice(boolean dispatch, boolean rush, ApiCallback<Boolean> callback);

    void fetchOrderNotice(ApiCallback<j0> callback);

    void netDiskActivity(Context context);

    void noticeActivity(Context context);

    void orderRecordActivity(Context context);

    void personalActivity(Context context);

    void posterActivity(Context context);

    void orderActivity(Context context, int index);

    void shareDiskActivity(Context context, Boolean share);

    void fetchFeeds(int page, int pageSize, ApiCallback<j0> callback);

    void forwardArticle(String articleId, ApiCallback<j0> callback);

    void qrCode(String content, ApiCallback<String> result);
}
