/*
 * Routes app startup. onCreate starts X5 web core setup on a worker thread, then sends the user to
 * login or home based on a saved real-name flag, the login state and whether the session has
 * initialized, checking the session again after 2000 ms if it is not ready yet. The static helpers
 * act through the static instance field, which onCreate sets and onDestroy clears, so other
 * screens can finish or redirect the splash while it is alive. realNameVerification and
 * startRealNameVerification choose between the real-name authentication screen, login and home.
 * When verification is required they chain two network requests, and any failure goes home.
 */
package com.syvonix.finochatapp.modules.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.syvonix.finochat.components.content.ContextKt;
import com.syvonix.finochat.model.account.TagsResponse;
import com.syvonix.finochat.model.account.ValidateResponse;
import com.syvonix.finochat.rest.RetrofitUtil;
import com.syvonix.finochat.sdk.FinoChatClient;
import com.syvonix.finochat.services.ISessionManager;
import com.syvonix.finochat.services.ServiceFactory;
import com.syvonix.finochat.utils.Log;
import com.syvonix.finochatapp.R;
import com.syvonix.finochatapp.modules.home.HomeActivity;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsDownloader;
import com.tencent.smtt.sdk.TbsListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import org.gallarel.androidsdk.MXSession;

public class SplashActivity extends Activity {
    private static SplashActivity instance;

    /**
     * Finishes the live splash, if any; it does nothing once onDestroy has cleared instance.
     */
    static public void close() {
        if (instance != null) {
            instance.finish();
        }
    }

    public static void gotoLogin() {
        if (instance != null) {
            instance.startActivity(new Intent(instance, LoginActivity.class));
            instance.finish();
        }
    }

    /**
     * Prefers the live splash, which it also finishes; otherwise it starts home from the given
     * context and finishes nothing, and with both null it does nothing.
     */
    public static void navigate2Home(Context context) {
        if (instance != null) {
            instance.startActivity(new Intent(instance, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            instance.finish();
        } else if (context != null) {
            context.startActivity(new Intent(context, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    // 实名认证。
    public static void realNameVerification(Boolean required, Context context, String androidId) {
        // Compares the device id read from the session manager's context with the caller's
        // androidId; a null or different androidId sends the user straight to authentication.
        String idAutal = ContextKt.androidId(ServiceFactory.getInstance().getSessionManager().getContext());
        if (context != null && (androidId == null || !idAutal.equals(androidId))) {
            SharedPreferences shared = context.getSharedPreferences("pref_persist", MODE_PRIVATE);
            // The flag is committed before leaving, so if the app restarts on the splash, onCreate
            // sees it and logs the user out.
            shared.edit().putBoolean("is_in_realname_verification", true).commit();
            context.startActivity(new Intent(context, RealnameAuthenticationActivity.class));
            close();
        } else {
            // Reached with a null context too, which startRealNameVerification turns into
            // navigate2Home(null).
            startRealNameVerification(required, context);
        }
    }

    private static void startRealNameVerification(boolean required, Context context) {
        // With no context, only a live splash instance can navigate, through navigate2Home.
        if (context == null) {
            navigate2Home(context);
            return;
        }
        SharedPreferences shared = context.getSharedPreferences("pref_persist", MODE_PRIVATE);
        if (required) {
            ISessionManager sessionManager = FinoChatClient.getInstance().getSessionManager();
            // A session built from the current home server config supplies the authorization value
            // passed to both requests below.
            MXSession session = sessionManager.createSession(sessionManager.getCurrentSession().getHomeServerConfig());

            // Each request runs on the io scheduler and delivers on the main thread, so
            // startActivity and finish run on the UI thread; each error callback falls back to
            // home.
            RetrofitUtil.apiService()
                    .getSingleChatStatementTags(
                            FinoChatClient.getInstance().accountManager().loginUserId(), session.getCredentials().authorization)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((Consumer<TagsResponse>) tagsResponse -> {
                        String[] tags = tagsResponse.getTags();
                        if (tags == null || tags.length == 0) {
                            navigate2Home(context);
                            return;
                        }

                        // Only a tag exactly equal to the literal below triggers the second,
                        // "phone" validation request; no tags or no match goes home.
                        Boolean isUnBound = false;
                        for (int i = 0; i < tags.length; i++) {
                            if ("未绑定".equals(tags[i])) {
                                isUnBound = true;
                                break;
                            }
                        }
                        if (isUnBound) {
                            RetrofitUtil.apiService()
                                    .getRealnameAuthentication(session.getCredentials().authorization, "phone")
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe((Consumer<ValidateResponse>) validateResponse -> {
                                        if (!validateResponse.getValidated()) {
                                            //这里应该直接去认证页面
                                            shared.edit().putBoolean("is_in_realname_verification", true).commit();
                                            context.startActivity(new Intent(context, RealnameAuthenticationActivity.class));
                                            close();
                                        } else {
                                            navigate2Home(context);
                                        }
                                    }, throwable -> navigate2Home(context));
                        } else {
                            navigate2Home(context);
                        }
                    }, throwable -> navigate2Home(context));
        } else {
            // Verification is not required, but a flag left over from an earlier run means that
            // flow was never completed, so the user is logged out and sent to login.
            if (shared.getBoolean("is_in_realname_verification", false)) {
                //去登录
                FinoChatClient.getInstance().accountManager().logout();
                context.startActivity(new Intent(context, LoginActivity.class));
                close();
                // close only calls finish, so this removal still runs after it.
                shared.edit().remove("is_in_realname_verification").commit();
            } else {
                navigate2Home(context);
            }
        }
    }

    /**
     * Runs on the thread that onCreate starts, so X5 setup never blocks the navigation decision.
     */
    private Runnable initQbSdk = new Runnable() {
        @Override
        public void run() {
            final SharedPreferences shared = getSharedPreferences("pref_persist", MODE_PRIVATE);
            if (!QbSdk.canLoadX5(getApplicationContext())) {
                Log.e("SplashActivity1", "can't load x5, reset");
                // Reset when X5 cannot be loaded, before the listener and init below are set up.
                QbSdk.reset(getApplicationContext());
            }
            QbSdk.setDownloadWithoutWifi(true);
            QbSdk.setTbsListener(new TbsListener() {
                @Override
                public void onDownloadFinish(int i) {
                    Log.d("SplashActivity1", "progress = " + i);
                    // Any code other than 100 starts the download again.
                    if (i != 100) {
                        TbsDownloader.startDownload(getBaseContext());
                    }
                }

                @Override
                public void onInstallFinish(int i) {
                    Log.d("SplashActivity1", "onInstallFinish");

                }

                @Override
                public void onDownloadProgress(int i) {
                    Log.d("SplashActivity1", "onDownloadProgress");
                }
            });
            //X5内核初始化接口
            QbSdk.initX5Environment(getBaseContext(), new QbSdk.PreInitCallback() {

                @Override
                public void onCoreInitFinished() {
                    Log.d("SplashActivity1", "onCoreInitFinished: ");
                }

                @Override
                public void onViewInitFinished(boolean arg0) {
                    // x5內核初始化完成的回调，为true表示x5内核加载成功
                    Log.d("SplashActivity1", "onViewInitFinished: " + arg0);
                    if (arg0) {
                        // Only success is recorded; a false result leaves any earlier true value
                        // in place.
                        shared.edit().putBoolean("init_X5_environment_success", true).commit();
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so the static helpers can reach this activity while the code below, or
        // callbacks started by it, run.
        instance = this;
        new Thread(initQbSdk).start();
        SharedPreferences shared = getSharedPreferences("pref_persist", MODE_PRIVATE);
        // The flag is removed before logout, so the next launch does not log out again.
        if (shared.getBoolean("is_in_realname_verification", false)) {
            shared.edit().remove("is_in_realname_verification").commit();
            //注销，返回登录页
            FinoChatClient.getInstance().accountManager().logout();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (FinoChatClient.getInstance().accountManager().isLogin()) {
            // When the session is ready, this goes home at once and no layout is set, because the
            // activity finishes.
            if (FinoChatClient.getInstance().isSessionInitSuccess()) {
                SplashActivity.navigate2Home(this);
            } else {
                Log.d("dev_user1", "test1 = " + FinoChatClient.getInstance().isSessionInitSuccess());
                new Handler().postDelayed(() -> {
                    // Skips the action if this splash was destroyed (instance null) or replaced by
                    // a newer one during the 2000 ms wait.
                    if (instance != this) return;
                    if (!FinoChatClient.getInstance().isSessionInitSuccess()) {
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    } else {
                        SplashActivity.navigate2Home(this);
                    }
                }, 2000);
                // Runs only in the waiting branch; requestWindowFeature has to come before
                // setContentView, which Android enforces.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setBackgroundDrawable(null);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setContentView(R.layout.activity_splash);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                // setNavigationBarColor exists only from API 21 on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.color_125646));
                }
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared so the static helpers stop acting on a destroyed activity.
        instance = null;
        super.onDestroy();
    }
}
