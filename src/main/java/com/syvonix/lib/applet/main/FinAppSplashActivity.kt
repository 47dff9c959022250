/*
 * Splash screen shown while an applet's info loads. onCreate sets up the navigation bar with the
 * back button hidden and close visibility tied to enableCloseFinAppOnHome, and it stores the
 * loading indicator. Callbacks from BaseAppActivity then refresh the loading view, switch to a
 * failure panel, or hand off to the home activity. The five nested subclasses are the concrete
 * activities. startHomeActivity passes the app info, the config as JSON and the new-version flag
 * to the chosen home activity, then finishes without any transition animation.
 */
package com.syvonix.lib.applet.main

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.ActivityClassResolver
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.widget.LoadingIndicator

internal open class FinAppSplashActivity : BaseAppActivity() {

    override fun startHomeActivity(appInfo: String, openNewVersionFinApp: Boolean) {
        super.startHomeActivity(appInfo, openNewVersionFinApp)
        // The last character of the subclass name (AppSplash0..4) selects the matching home activity
        val className = ActivityClassResolver.resolveClassName(this::class.java.simpleName.last().toString().toInt())
        Log.d(TAG, "splashToHome : $className")
        val intent = Intent().setClassName(this, className)
            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            .putExtra("finAppInfo", appInfo)
            .putExtra("finAppConfig", getGson().toJson(getAppConfig()))
            .putExtra("isOpenNewVersionApp", openNewVersionFinApp)

        startActivity(intent)
        // Zero enter and exit animations, together with FLAG_ACTIVITY_NO_ANIMATION, make the
        // switch to the home screen instant.
        overridePendingTransition(0, 0)
        // Finishing removes the splash from the back stack, so Back on the home screen does not
        // return here.
        finish()
    }

    override fun onAppInfoLoaded(appInfo: FinAppInfo?) {
        super.onAppInfoLoaded(appInfo)
        // The view updates are wrapped in runOnUiThread, so they run on the main thread whichever
        // thread calls this.
        runOnUiThread {
            val indicator = findViewById<LoadingIndicator>(R.id.loadingIndicator)
            loadingIndicator = indicator
            findViewById<NavigationBar>(R.id.navigationBar)
                .setNavigationCloseButtonVisible(enableCloseFinAppOnHome.not())
            findViewById<TextView>(R.id.tvLoading).visibility = View.VISIBLE
            // Hides the failure panel that onLoadFailed shows and brings back the loading text.
            findViewById<RelativeLayout>(R.id.rlLoadingFailed).visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_app_splash)

        findViewById<NavigationBar>(R.id.navigationBar).setBackButtonVisible(false)

        findViewById<NavigationBar>(R.id.navigationBar)
            .setNavigationCloseButtonVisible(enableCloseFinAppOnHome.not())

        findViewById<NavigationBar>(R.id.navigationBar).visibility = View.VISIBLE

        val indicator = findViewById<LoadingIndicator>(R.id.loadingIndicator)
        loadingIndicator = indicator
    }

    override fun onBackPressed() {
        // Back sends the whole task to the background instead of finishing the splash, and super
        // is not called.
        moveTaskToBack(true)
    }

    override fun onLoadFailed(title: String, message: String) {
        super.onLoadFailed(title, message)
        runOnUiThread {
            findViewById<LoadingIndicator>(R.id.loadingIndicator).stop()
            // On failure the close button is shown whatever enableCloseFinAppOnHome says.
            findViewById<NavigationBar>(R.id.navigationBar).setNavigationCloseButtonVisible(true)
            findViewById<TextView>(R.id.tvLoading).visibility = View.GONE
            findViewById<TextView>(R.id.tvLoadingFailed).text = getString(R.string.fin_applet_loading_failed_tip, title)
            findViewById<RelativeLayout>(R.id.rlLoadingFailed).visibility = View.VISIBLE
        }
    }

    /**
     * The trailing digit of each subclass name is parsed to an index, so AppSplash3 resolves home
     * class 3. A name not ending in a digit would make toInt throw.
     */
    class AppSplash0 : FinAppSplashActivity()

    class AppSplash1 : FinAppSplashActivity()

    class AppSplash2 : FinAppSplashActivity()

    class AppSplash3 : FinAppSplashActivity()

    class AppSplash4 : FinAppSplashActivity()

    companion object {
        private const val TAG = "FinAppSplashActivity"
    }
}
