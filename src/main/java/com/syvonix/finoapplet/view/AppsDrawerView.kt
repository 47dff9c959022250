/*
 * Shows a side-drawer panel with three four-column grids of the user's applets, web apps and bots,
 * and fills each grid from a separate network request. Construction runs initView, which inflates
 * the layout and builds one adapter per grid through baseAdapter, then loadData, which starts the
 * three requests. Each reply is trimmed by wrapper to at most two rows, with an "add" or "more"
 * cell where needed, and handed to the matching adapter. Clicking an app starts it in the way its
 * grid's callback defines, while "add" and "more" open a full list page. When a DrawerLayout is
 * supplied, opening the drawer reloads all three lists and the back icon closes it.
 */
package com.syvonix.finoapplet.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finoapplet.R
import com.syvonix.finoapplet.model.FinStoreApp
import com.syvonix.finoapplet.rest.appletApi
import com.syvonix.finoapplet.rest.logoUrl
import com.syvonix.finoapplet.rest.mopApi
import com.syvonix.finoapplet.tool.startBotApp
import com.syvonix.finoapplet.tool.startWebApp
import kotlinx.android.synthetic.main.fino_applet_item_applet_in_drawer.view.*
import kotlinx.android.synthetic.main.fino_applet_view_apps_drawer.view.*
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class AppsDrawerView : LinearLayout {

    companion object {
        private const val LOG_TAG = "AppsDrawerView"

        /**
         * Serves as the grid column count and also sets the cap in wrapper: 2 × 4 − 1 = 7 app
         * cells, leaving the eighth cell for "more".
         */
        private const val SPAN_COUNT = 4
    }

    /**
     * Stays null unless the DrawerLayout constructor is used, in which case the back icon and
     * reload-on-open do nothing.
     */
    private var drawerLayout: DrawerLayout? = null

    /**
     * These adapters are assigned in initView, and the load callbacks write into them, so initView
     * has to run before any load.
     */
    private lateinit var mAppletsAdapter: BaseAdapter<FinStoreAppWrapper>

    private lateinit var mWebAppsAdapter: BaseAdapter<FinStoreAppWrapper>

    private lateinit var mBotsAdapter: BaseAdapter<FinStoreAppWrapper>

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * The drawer is stored before init so that initView can attach the back button and the drawer
     * listener to it.
     */
    constructor(context: Context, drawerLayout: DrawerLayout) : super(context) {
        this.drawerLayout = drawerLayout
        init()
    }

    /**
     * Builds the adapter for one grid and attaches it. startApp receives only real app cells, and
     * navigateToAppsPage handles both the "add" and "more" cells.
     */
    private fun baseAdapter(
        view: RecyclerView,
        startApp: (FinStoreApp) -> Unit,
        navigateToAppsPage: () -> Unit
    ): BaseAdapter<FinStoreAppWrapper> {
        val adapter = BaseAdapter<FinStoreAppWrapper>()
        adapter.item(
            R.layout.fino_applet_item_applet_in_drawer,
            {
                BaseAdapter.ViewHolder(it)
            },
            { app, _ ->
                when (app.type) {
                    FinStoreAppWrapper.TYPE_APP -> {
                        // This cannot be null, because wrapper builds every TYPE_APP cell with an
                        // app.
                        val finoApp = app.app!!
                        itemView.tv_name.visibility = View.VISIBLE
                        itemView.tv_name.text = finoApp.name

                        itemView.iv_icon.let { imageView ->
                            val iconUrl = finoApp.logo ?: ""

                            val placeholder = R.drawable.fc_default_applet_avatar
                            // The same default avatar is shown while loading, on error and for a
                            // null model. override(70) asks Glide for a 70×70-pixel image.
                            val options = RequestOptions()
                                .placeholder(placeholder)
                                .error(placeholder)
                                .fallback(placeholder)
                                .override(70)
                                .autoClone()

                            Glide.with(imageView)
                                .load(iconUrl)
                                .apply(options)
                                .into(imageView)
                        }
                    }
                    FinStoreAppWrapper.TYPE_ADD -> {
                        // "add" and "more" cells show only an icon, with no label.
                        itemView.tv_name.visibility = View.GONE
                        itemView.iv_icon.setImageResource(R.drawable.fino_applet_add)
                    }
                    FinStoreAppWrapper.TYPE_MORE -> {
                        itemView.tv_name.visibility = View.GONE
                        itemView.iv_icon.setImageResource(R.drawable.fino_applet_more)
                    }
                }
            },
            onClick = { finStoreAppWrapper: FinStoreAppWrapper, _: Int ->
                when (finStoreAppWrapper.type) {
                    FinStoreAppWrapper.TYPE_APP -> {
                        val app = finStoreAppWrapper.app!!
                        startApp.invoke(app)
                    }
                    else -> {
                        // TYPE_ADD and TYPE_MORE both lead to the full list for this grid.
                        navigateToAppsPage.invoke()
                    }
                }
            }
        )
        view.adapter = adapter
        return adapter
    }

    private fun init() {
        initView()
        // The order matters: initView creates the adapters that loadData's callbacks fill.
        loadData()
    }

    private fun initView() {
        LinearLayout.inflate(context, R.layout.fino_applet_view_apps_drawer, this)
        val finoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val finoFeature = finoLicenseService.feature
        // If the license lacks the applet feature, the whole section is hidden and the method
        // returns before the grids, the back button and the drawer listener are set up.
        if (!finoFeature.isApplet) {
            rlApplets.visibility = View.GONE
            return
        }
        rvApplets.layoutManager = GridLayoutManager(rvApplets.context, SPAN_COUNT)
        rvApplets.isNestedScrollingEnabled = false
        mAppletsAdapter = baseAdapter(rvApplets, { app: FinStoreApp ->
            FinoChatClient.getInstance().appletManager.startApp(rvApplets.context, app.appId)
        }, {
            ARouter.getInstance().build("/finoapplet/appletsActivity")
                .navigation(rvApplets.context)
        })

        rvWebApps.layoutManager = GridLayoutManager(rvWebApps.context, SPAN_COUNT)
        rvWebApps.isNestedScrollingEnabled = false
        mWebAppsAdapter = baseAdapter(rvWebApps, { app: FinStoreApp ->
            startWebApp(rvWebApps.context, app)
        }, {
            ARouter.getInstance().build("/finoapplet/webAppsActivity")
                .navigation(rvWebApps.context)
        })

        rvBots.layoutManager = GridLayoutManager(rvBots.context, SPAN_COUNT)
        rvBots.isNestedScrollingEnabled = false
        // Bots are launched by appId, fcId and name rather than by the whole FinStoreApp.
        mBotsAdapter = baseAdapter(rvBots, { app: FinStoreApp ->
            startBotApp(rvBots.context, app.appId, app.fcId, app.name)
        }, {
            // For bots, "more" and "add" open the organization screen, and its extras select the
            // user's bot list.
            ARouter.getInstance().build("/finocontacts/OrganizationActivity")
                .withString("EXTRA_TYPE", "mybots")
                .withString("EXTRA_ID", "-1")
                .withString("EXTRA_NAME", "机器人中心")
                .withString("EXTRA_BOT_TYPE", "BotAllHolder")
                .navigation(rvBots.context)
        })

        ivBack.setOnClickListener {
            drawerLayout?.closeDrawer(GravityCompat.START)
        }
        // Each time the drawer opens, all three lists are fetched again, so changes made elsewhere
        // show up.
        drawerLayout?.addDrawerListener(object : DrawerLayout.DrawerListener {

            override fun onDrawerOpened(drawerView: View) {
                loadData()
            }

            override fun onDrawerClosed(drawerView: View) {

            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }

            override fun onDrawerStateChanged(newState: Int) {

            }

        })
    }

    @SuppressLint("CheckResult")
    private fun loadApplets() {
        // The non-null assertion requires a signed-in session. The subscription is not stored,
        // which is why CheckResult is suppressed.
        mopApi
            .getMyApplet(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
            .asyncIO()
            .subscribe(
                { resp ->
                    mAppletsAdapter.setData(wrapper(resp.data.list.map {
                        // Only the fields present in the applet response are copied, and every
                        // other FinStoreApp field is null.
                        FinStoreApp(
                            appId = it.appId,
                            name = it.name,
                            sequence = it.sequence,
                            appType = arrayOf(it.appType),
                            created = it.createTime,
                            version = it.version,
                            coreDescription = it.desc,
                            logo = it.logoUrl,
                            appClass = null, status = null, publishedStatus = null, unpublishedStatus = null, actionStatus = null,
                            developerId = null, customData = null, sensitiveInfo = null, corporationId = null, used = null,
                            platform = null, marketId = null, fcId = null, installed = null, installedDate = null, statistics = null
                        )
                    }))
                },
                { error ->
                    mAppletsAdapter.setData(wrapper(listOf()))
                    // On failure the applets grid resets to a single "add" cell, whereas the
                    // web-app and bot grids keep whatever they showed before.
                    Log.e(LOG_TAG, "loadApplets : ${error.localizedMessage}")
                }
            )
    }

    @SuppressLint("CheckResult")
    private fun loadBots() {
        val params = JSONObject()
        // The query is sent as the JSON string {"appType":"Bot"}, together with isOwner = true, so
        // the request asks for the user's own bots.
        params.put("appType", "Bot")
        appletApi
            .getFinStoreApps(query = params.toString(), isOwner = true)
            .asyncIO()
            .subscribe(
                { apps ->
                    mBotsAdapter.setData(wrapper(apps.list))
                },
                { error ->
                    Log.e(LOG_TAG, "loadBots : ${error.localizedMessage}")
                }
            )
    }

    @SuppressLint("CheckResult")
    private fun loadData() {
        // The three requests are independent. Each one updates only its own adapter, and they may
        // finish in any order.
        loadApplets()
        loadWebApps()
        loadBots()
    }

    @SuppressLint("CheckResult")
    private fun loadWebApps() {
        val params = JSONObject()
        params.put("appType", "Web")
        appletApi
            .getFinStoreApps(query = params.toString(), isOwner = true)
            .asyncIO()
            .subscribe(
                { apps ->
                    mWebAppsAdapter.setData(wrapper(apps.list))
                },
                { error ->
                    Log.e(LOG_TAG, "loadWebApps : ${error.localizedMessage}")
                }
            )
    }

    // At most two grid rows: an empty list shows an "add" entry, overflow is replaced by a "more" entry.
    private fun wrapper(data: List<FinStoreApp>): List<FinStoreAppWrapper> {
        val list = arrayListOf<FinStoreAppWrapper>()
        when {
            data.isEmpty() -> {
                list.add(FinStoreAppWrapper(FinStoreAppWrapper.TYPE_ADD))
            }
            // For example, with 10 apps the first 7 are kept and a "more" cell is added, making 8
            // cells, or two full rows of 4. With exactly 7 apps, the else branch shows all 7 and
            // no "more" cell.
            data.size > SPAN_COUNT * 2 - 1 -> {
                list.addAll(data.take(SPAN_COUNT * 2 - 1).map { FinStoreAppWrapper(FinStoreAppWrapper.TYPE_APP, it) })
                list.add(FinStoreAppWrapper(FinStoreAppWrapper.TYPE_MORE))
            }
            else -> {
                list.addAll(data.map { FinStoreAppWrapper(FinStoreAppWrapper.TYPE_APP, it) })
            }
        }
        return list
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning true consumes every touch that reaches the panel, so touches on its empty
        // areas are not passed through to the views behind it.
        return true
    }

    /**
     * type selects how a cell is drawn and what a click does. app is set only for TYPE_APP.
     */
    private data class FinStoreAppWrapper(
        val type: Int,
        val app: FinStoreApp? = null
    ) {
        companion object {
            const val TYPE_APP = 0
            const val TYPE_ADD = 1
            const val TYPE_MORE = 2
        }
    }
}
