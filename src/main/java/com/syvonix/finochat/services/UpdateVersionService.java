/*
 * Downloads an APK from the "downloadUrl" extra while showing progress in a custom notification
 * with id 100. onStartCommand builds the notification (creating its channel on Android O and
 * later) and starts an asynchronous OkHttp download. The response callback streams the file into
 * the app's external files area and refreshes the notification whenever the whole-number
 * percentage changes. Each refresh re-arms a 30-second failure runnable on the main-thread
 * Handler. When the stream has delivered the expected length, the installer is launched and the
 * notification removed. Otherwise the notification shows a failure, and the service stops itself
 * in either case.
 */
package com.syvonix.finochat.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import com.syvonix.finochat.sdkcommon.R;
import com.syvonix.finochat.utils.AppUtils;
import com.syvonix.finochat.utils.Log;
import com.syvonix.finochat.utils.MemoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.anko.ToastsKt;

/**
 * 更新版本任务
 */
@SuppressWarnings("deprecation")
public class UpdateVersionService extends Service {
    private static final int DOWNLOAD_COMPLETE = 1;
    private static final int DOWNLOAD_NOMEMORY = -1;
    private static final int DOWNLOAD_FAIL = -2;

    private String appName = null;
    private String appUrl = null;

    private File updateDir = null;
    private File updateFile = null;
    /**
     * 用于显示在状态栏的通知
     */
    private NotificationManager updateNotificationManager = null;
    private Notification updateNotification = null;
    /**
     * 通知栏跳转Intent
     */
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;

    private int downloadTimeout = 60;

    //已显示的下载进度，变化时才刷新通知栏（避免频繁刷新通知栏）
    private String downloaded = "";

    //当前下载的文件大小
    private long downloadSize = 0;

    //下载文件的总大小
    private long totalSize = 0;

    /**
     * Binary units in float. For example, 1536 bytes is 1.5 KB and 1,572,864 bytes is 1.5 MB.
     */
    private static final float SIZE_MB = 1024.0F * 1024.0F;
    private static final float SIZE_KB = 1024.0F;
    private static final float SIZE_GB = 1024.0F * 1024.0F * 1024.0F;

    /**
     * A Handler created without a Looper uses the Looper of the creating thread. Services are
     * created on the main thread, so posted runnables run there.
     */
    Handler mHandler = new Handler();


    // 在主线程中运行-》通知栏刷新失败
    Runnable mDownloadFailedRunnble = new Runnable() {
        // Shared failure path for network errors, non-2xx responses and the progress watchdog. It
        // marks notification 100 as failed and stops the service.
        @Override
        public void run() {
            updateNotification.tickerText = appName + "下载失败";
            updateNotification.contentView.setTextViewText(R.id.download_notice_speed_tv, "下载失败");

            updateNotificationManager.notify(100, updateNotification);
            stopSelf();
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent skips all setup and no download starts.
        if (intent != null) {

            appName = intent.getStringExtra("appname");
            appUrl = intent.getStringExtra("downloadUrl");

            updateNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // 定义Notification的各种属性
            RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.download_notification);

            //自定义View-Start
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, "download_app");
            // Vibration, sound and lights are cleared so that repeated progress updates stay
            // silent.
            builder.setVibrate(null);
            builder.setSound(null);
            builder.setLights(0, 0, 0);
            builder.setSmallIcon(ServiceFactory.getInstance().getOptions().getNotification().notificationIcon);
            builder.setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle());
            builder.setContent(remoteViews);
            // The notification is built first. The ticker, time and content intent are then set
            // directly on the built object, and the RemoteViews text is changed through its
            // contentView.
            updateNotification = builder.build();
            //自定义View-End

            updateNotification.tickerText = "正在下载 " + appName;
            updateNotification.when = System.currentTimeMillis();

            updateIntent = AppUtils.getHomeIntent(this);

            updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
            updateNotification.contentIntent = updatePendingIntent;

            // 定义下拉通知栏时要展示的内容信息
            updateNotification.contentView.setTextViewText(R.id.download_notice_name_tv, appName + " 正在下载");
            // Initial progress text, shown until the first percentage change.
            updateNotification.contentView.setTextViewText(R.id.download_notice_speed_tv, "0MB (0%)");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id must equal the "download_app" id given to the builder, and the
                // channel must exist before notify is called on O and later.
                NotificationChannel chan = new NotificationChannel("download_app", "下载通知", NotificationManager.IMPORTANCE_MIN);
                updateNotificationManager.createNotificationChannel(chan);
            }

            // 用RemoteView来实现在通知栏显示下载进度信息
            updateNotificationManager.notify(100, updateNotification);
            // 开始下载文件
            downloadUpdateFile(appUrl);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * OkHttp runs the callbacks on a background thread. This is why the failure runnable and the
     * toasts are posted through mHandler.
     */
    private void downloadUpdateFile(String downloadUrl) {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The read timeout applies to each socket read, not to the whole download.
        builder.connectTimeout(10L, TimeUnit.SECONDS);//设置连接超时时间
        builder.readTimeout(10L, TimeUnit.SECONDS);//设置读取超时时间
        OkHttpClient okHttpClient = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(downloadUrl);
        requestBuilder.get();
        Request request = requestBuilder.build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("UpdateVersionService", "error = " + e.getLocalizedMessage());
                mHandler.post(mDownloadFailedRunnble);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The response is closed on this early return, because the try/finally below is
                // never reached.
                if (!response.isSuccessful()) {
                    response.close();
                    mHandler.post(mDownloadFailedRunnble);
                    return;
                }
                //获取总大小
                totalSize = response.body().contentLength();
                // The counters are reset for each response, so progress tracking starts from zero.
                downloadSize = 0;
                downloaded = "";
                // On low space the method only shows a toast on the main thread and returns. The
                // service is not stopped and notification 100 stays as it is.
                if (!MemoryUtils.MemoryAvailable(totalSize)) {
                    response.close();
                    mHandler.post(() -> ToastsKt.toast(UpdateVersionService.this, "内存空间不足，请清理后重试。"));
                    return;
                }
                String filePath = getExternalFilesDir("/qmessages").getAbsolutePath();

                File dir = new File(filePath);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                InputStream inputStream = null;
                FileOutputStream fos = null;
                if (response != null) {
                    inputStream = response.body().byteStream();

                    // The name has the form "qmessages_<sdkVersion>_<millis>.apk". The millisecond
                    // timestamp gives each download its own file.
                    updateFile = new File(filePath + "/qmessages_"
                            + ServiceFactory.getInstance().getOptions().getSdkVersion()
                            + "_" + System.currentTimeMillis()
                            + ".apk");
                    if (!updateFile.exists()) {
                        updateFile.createNewFile();
                    }

                    // The finally block closes the response and the output stream, even when a
                    // read or write throws.
                    try {
                    fos = new FileOutputStream(updateFile);
                    byte[] buf = new byte[2048];
                    int len = 0;
                    while (-1 != (len = inputStream.read(buf))) {

                        downloadSize += len;
                        fos.write(buf, 0, len);

                        // Updates happen only when the whole-number percent text changes, so there
                        // are at most about 101 notification updates. For example, with a total of
                        // 1,000,000 bytes, after 419,840 bytes 41.984 formats as "42.0" and is
                        // shown as "(42%)".
                        if (!getPercentSize(downloadSize, totalSize).equals(downloaded)) {
                            // 在状态栏显示下载进度

                            // 设置超时30秒判断
                            mHandler.removeCallbacks(mDownloadFailedRunnble);
                            // Re-arming the watchdog means 30 seconds without a visible percentage
                            // change trigger the failure runnable on the main thread.
                            mHandler.postDelayed(mDownloadFailedRunnble, 30000);
                            updateNotification.contentView.setTextViewText(R.id.download_notice_speed_tv, getMsgSpeed(downloadSize, totalSize));
                            // 更新状态栏上的下载进度信息
                            updateNotificationManager.notify(100, updateNotification);

                            // 让当前的下载进度有变化
                            downloaded = getPercentSize(downloadSize, totalSize);
                        }
                    }

                    // Completion is judged by byte count. With an unknown length (-1), this check
                    // passes as soon as the stream ends.
                    if (totalSize <= downloadSize) {
                        // The pending watchdog is removed first, so a late failure update cannot
                        // replace the success path.
                        mHandler.removeCallbacks(mDownloadFailedRunnble);
                        // 开始安装文件
                        installApk(UpdateVersionService.this, updateFile.getPath());
                        // 取消通知
                        updateNotificationManager.cancel(100);
                        // Toasts need the main thread, so this one is posted through the Handler.
                        mHandler.post(() -> ToastsKt.toast(UpdateVersionService.this, "最新版本下载成功。"));
                    } else {
                        // The stream ended short of the expected length. The failure state is set
                        // directly from this background thread.
                        updateNotification.tickerText = appName + "下载失败";
                        updateNotification.contentView.setTextViewText(R.id.download_notice_speed_tv, "下载失败");
                        updateNotificationManager.notify(100, updateNotification);
                        stopSelf();
                    }
                    // Closing here and again in the finally block is harmless, because closing an
                    // already closed FileOutputStream has no effect.
                    fos.flush();
                    try {
                        fos.close();
                        if (null != inputStream)
                            inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    stopSelf();
                    } finally {
                        response.close();
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 安装下载好的APK安装包
     *
     * @param fileSavePath 文件保存路径
     * @param context      上下文
     */
    public void installApk(Context context, String fileSavePath) {
        // FLAG_ACTIVITY_NEW_TASK is required because the context here is a Service, not an
        // Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(fileSavePath);
        Log.i("", "安装路径==" + fileSavePath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, "com.sumscope.qmessages.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            // Before Android N, the installer can read a plain file URI.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }


    /**
     * Builds text such as "1.5MB/10.0MB (15%)" for 1,572,864 of 10,485,760 bytes. A total of -1,
     * or 1 GB or more, formats as an empty size.
     */
    public static String getMsgSpeed(long current, long total) {
        StringBuffer sb = new StringBuffer();

        sb.append(getSize(current));
        sb.append("/");
        sb.append(getSize(total));
        sb.append(" ");
        sb.append(getPercentSize(current, total));

        return sb.toString();
    }

    /**
     * 传入已经下载好的大小和总大小，转换成为百分数
     */
    public static String getPercentSize(long current, long total) {
        // A zero total returns "(0%)" instead of dividing by zero.
        String result = "0.0";
        if (0 != total) {
            // 固定使用"."作为小数点，下面按"."截取整数部分
            DecimalFormat tempFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ROOT));
            // DecimalFormat rounds half-even to one decimal before the whole-number part is taken.
            // So 99.96 becomes "100.0" and is shown as "(100%)".
            result = tempFormat.format(((double) current / (double) total) * 100);
            result.substring(0, result.indexOf("."));
        }

        // The percent is the text before the "."; for example "41.9" gives "(41%)".
        return "(" + result.substring(0, result.indexOf(".")) + "%)";
    }

    /**
     * 将大小转换成B、KB、MB
     */
    public static String getSize(long decimalSize) {
        // The cast applies to the rounded value before the division by 10, so the result keeps one
        // decimal. For example, 512 gives "512.0B" and 1536 gives "1.5KB". Negative values and
        // sizes of 1 GB or more return "".
        if (decimalSize >= 0 && decimalSize < SIZE_KB) {
            return ((double) Math.round(decimalSize * 10) / 10) + "B";
        } else if (decimalSize >= SIZE_KB && decimalSize < SIZE_MB) {
            return ((double) Math.round(decimalSize / SIZE_KB * 10) / 10) + "KB";
        } else if (decimalSize >= SIZE_MB && decimalSize < SIZE_GB) {
            return ((double) Math.round(decimalSize / SIZE_MB * 10) / 10) + "MB";
        } else {
            return "";
        }
    }
}
