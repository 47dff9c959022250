/*
 * Builds the settings screen by wiring each row of the layout to another screen, a dialog or an
 * action, and fills in the cache-size, version and qq descriptions. The notification switch is
 * bound both ways through SettingViewModel: the view model's value is pushed to the switch without
 * firing change events, and user toggles go through the view model on an IO thread before the
 * result is saved with JpushUtil and shown again on the main thread. Reactive subscriptions end
 * with the activity through bindToLifecycle. A local THEME_CHANGED broadcast recreates the
 * activity; its receiver is registered at the end of onCreate and unregistered in onDestroy.
 */
package com.syvonix.finochat.mine.view

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.syvonix.finochat.components.content.gotoLaunch
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.mine.utils.LogcatHelper
import com.syvonix.finochat.mine.viewmodel.SettingViewModel
import com.syvonix.finochat.model.contact.profile.QQState
import com.syvonix.finochat.model.space.UploadSuccess
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.AppUtils
import com.syvonix.finochat.utils.JpushUtil
import com.syvonix.finochat.utils.KtAppUtils
import com.syvonix.utility.views.LoadingDialog
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.checkedChanges
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fc_activity_setting.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class SettingActivity : BaseActivity() {

    private val loadingDialog: LoadingDialog by lazy(LazyThreadSafetyMode.NONE) {
        LoadingDialog(this, getString(R.string.fc_is_loading))
    }

    /**
     * The intent's contents are ignored; any broadcast this receiver gets rebuilds the whole
     * screen so a theme chosen elsewhere is applied here.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            recreate()
        }
    }

    private lateinit var viewModel: SettingViewModel

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_setting)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)
        setTitle(com.syvonix.finochat.sdkcommon.R.string.setting)

        viewModel = ViewModelProviders.of(this).get(SettingViewModel::class.java)

        // The view model is seeded from the stored switch state before anything subscribes to it.
        viewModel.setNotificationEnabled(JpushUtil.isNotificationButtonOpened(this))
        // The NoEvent setter changes the switch without emitting checkedChanges, so pushing the
        // model's value here does not feed back into the toggle stream below.
        viewModel.isNotificationEnabled().bindToLifecycle(this)
            .subscribe(Consumer { b ->
                switch_button
                    .switchButton
                    .setCheckedImmediatelyNoEvent(b)
            })

        // RxBinding's checkedChanges also emits the switch's current state on subscribe, so the
        // initial value passes through setNotificationEnabled once as well.
        val notificationEnabledSetting =
            switch_button.switchButton
                .checkedChanges()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(Schedulers.io())
                .flatMap {
                    // The value emitted by the view model, not the raw toggle, is what gets saved
                    // and shown below.
                    viewModel.setNotificationEnabled(it)
                }
        // The result is saved and shown on the main thread; setCheckedNoEvent keeps that update
        // from re-entering this stream.
        notificationEnabledSetting
            .bindToLifecycle(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { b ->
                JpushUtil.setNotificationButtonIsOpen(this, b)
                switch_button.switchButton.setCheckedNoEvent(b)
            }

        language_setting.setOnClickListener {
            startActivity<LanguageSettingsActivity>()
        }

        font_setting.setOnClickListener {
            startActivity<FontSettingActivity>()
        }

        theme_setting.setOnClickListener {
            startActivity<ThemeSettingActivity>()
        }

        the_current_network_address.setOnClickListener {
            val builder = AlertDialog.Builder(this@SettingActivity)
            builder.setTitle(getString(R.string.current_network_address))
            builder.setMessage(AppUtils.getApiURL(this@SettingActivity))
            builder.setPositiveButton(getString(com.syvonix.finochat.sdkcommon.R.string.confirm)) { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()
        }

        upload_log.setOnClickListener {

            val builder = AlertDialog.Builder(this@SettingActivity)
            builder.setTitle(getString(R.string.upload_log_title))
            builder.setMessage(getString(R.string.upload_log_statement))
            // Log capture starts now and is stopped 10,000 ms (10 s) later by the posted Runnable;
            // the row stays unclickable until an UploadSuccess event re-enables it.
            builder.setPositiveButton(getString(R.string.confirm_upload)) { dialog, _ ->
                LogcatHelper.getInstance(this@SettingActivity).start()
                val handler = Handler()
                val r = Runnable {
                    LogcatHelper.getInstance(this@SettingActivity).stop()
                }
                handler.postDelayed(r, 10000)
                upload_log.isClickable = false
                dialog.dismiss()
            }
            builder.show()

            // When an UploadSuccess event is posted on RxBus, the row is re-enabled and a toast is
            // shown; this subscription ends with the activity lifecycle.
            RxBus.asObservable().filter { it is UploadSuccess }
                .cast(UploadSuccess::class.java)
                .bindToLifecycle(this)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    upload_log.isClickable = true
                    val toast = Toast.makeText(this@SettingActivity, "日志上传成功。", Toast.LENGTH_SHORT)
                    toast.show()
                }
        }

        clear_cache.setOnClickListener {
            // After show(), the returned dialog is cast to AlertDialog so that its positive button
            // can be colored red.
            alert(Appcompat) {
                message = getString(R.string.confirm_clear_cache)
                positiveButton(getString(R.string.confirm_clear)) {
                    // clearCache yields a Boolean: true shows the success snackbar and false the
                    // failure one; either way the cache size is read again and written to the
                    // row's description.
                    viewModel.clearCache(this@SettingActivity)
                        .doOnSuccess {
                            Snackbar.make(
                                toolbar,
                                if (it)
                                    getString(R.string.clear_success)
                                else
                                    getString(R.string.clear_failed),
                                Snackbar.LENGTH_SHORT
                            )
                                .show()
                        }
                        .flatMapObservable { viewModel.cacheSize(this@SettingActivity) }
                        .bindToLifecycle(this@SettingActivity)
                        .subscribe {
                            clear_cache.setDescription(it)
                        }
                }
                negativeButton(R.string.cancel) {}
            }.show().let {
                (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(Color.RED)
            }
        }
        // The cache size is computed on an IO thread when the screen opens, and the row's
        // description is set on the main thread.
        viewModel.cacheSize(this@SettingActivity)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .bindToLifecycle(this)
            .subscribe {
                clear_cache.setDescription(it)
            }

        // The row is shown only when the app config's mine.deviceManagement flag is true; its
        // click listener is set either way.
        device_manage.visibility =
                if (ServiceFactory.getInstance().options.appConfig.mine.deviceManagement) View.VISIBLE else View.GONE
        device_manage.setOnClickListener {
            startActivity<DeviceManageActivity>()
        }

        // The row is always hidden here, so its listener cannot be reached while it stays GONE.
        securitySetting.visibility = View.GONE
        securitySetting.setOnClickListener {
            startActivity<SecurityE2EActivity>()
        }

        // The row's description shows the sdkVersion string from the service options.
        updateCheck.setDescription(ServiceFactory.getInstance().options.sdkVersion)
        updateCheck.setOnClickListener {
            KtAppUtils.updateNewestVersion(this, false)
        }

        // map turns each click into Unit, and throttleFirst lets only the first click in any
        // one-second window through, so fast repeated taps open a single confirmation dialog.
        RxView.clicks(logout)
            .map { }
            .bindToLifecycle(this)
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                alert(Appcompat, R.string.finomine_confirm_quit) {
                    positiveButton(getString(R.string.sign_out)) {
                        with(ServiceFactory.getInstance()) {
                            val currentSession = sessionManager.getCurrentSession()!!
                            // The map holds the activity under "activity" before the payload is
                            // merged in, so a payload entry also keyed "activity" would replace
                            // it.
                            val map = hashMapOf<String, Any>(Pair("activity", this@SettingActivity))
                            currentSession.credentials.payload?.also { payload ->
                                map.putAll(payload)
                            }
                            // Observers of "fino.logout" are notified before the account logs out;
                            // the app goes to the launch screen here only when no such observer is
                            // registered, so otherwise navigation is left to those observers.
                            notificationManager.notifyEvent("fino.logout", map)
                            accountManager.logout()
                            if (!notificationManager.hasObserver("fino.logout")) {
                                applicationContext.gotoLaunch()
                            }
                        }
                    }
                    negativeButton(R.string.cancel) {}
                }.show().let {
                    (it as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(Color.RED)
                }
            }

        // When changing the password is disabled in the app config, the row is hidden and gets no
        // listener.
        val canChangePwd = ServiceFactory.getInstance().options.appConfig.mine.changePassword
        if (!canChangePwd) {
            changePassword.visibility = View.GONE
        } else {
            changePassword.setOnClickListener {
                startActivity<ChangePwdActivity>()
            }
        }

        // The same one-second throttle guards this row; each click that passes opens
        // WebViewActivity with a fixed address and title.
        RxView.clicks(privacypolicy)
            .map { }
            .bindToLifecycle(this)
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                WebViewActivity.start(
                    this,
                    "http://file.docs.example/privacypolicy.html",
                    "QM隐私政策"
                )
            }

        getUserQQ()

        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver,
            IntentFilter("THEME_CHANGED")
        )

    }


    @SuppressLint("CheckResult")
    private fun getUserQQ() {
        // The qq state is read as JSON from the "pref_persist" preferences under "pref_qq_state";
        // qqState may be null, in which case null is passed as the description.
        val sp = getSharedPreferences("pref_persist", Context.MODE_PRIVATE)
        val json = sp.getString("pref_qq_state", "")
        val qqState = Gson().fromJson(json, QQState::class.java)
        font_qq.setDescription(qqState?.qq)
    }

    override fun onDestroy() {
        // The receiver is unregistered before super.onDestroy() so that it does not outlive the
        // activity it recreates.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }
}
