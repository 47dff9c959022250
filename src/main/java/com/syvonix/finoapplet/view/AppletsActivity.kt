/*
 * Shows a screen of applets in three grids (recently used, the user's own, and all) backed by an
 * AppletService looked up through ARouter. onCreate inflates the layout and calls initView, which
 * wires the three RecyclerViews with the same item binding. onResume calls refreshData, which zips
 * the three Single sources on the io scheduler and passes the result to invalidateUI on the main
 * thread. invalidateUI switches between the empty state and the sections, and sets each section's
 * header and divider. Long-pressing an item calls showCollect, which adds the applet to or removes
 * it from the user's list and then refreshes.
 */
package com.syvonix.finoapplet.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finochat.components.recyclerview.BaseAdapter
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdk.FinoChatClient
import com.syvonix.finochat.utils.Log
import com.syvonix.finoapplet.R
import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.finoappletapi.AppletService
import com.syvonix.finoapplet.rest.logoUrl
import com.syvonix.finoapplet.tool.myAppletCache
import com.makeramen.roundedimageview.RoundedImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Single
import io.reactivex.functions.Function3
import java.util.concurrent.Callable

class AppletsActivity : BaseActivity() {

    companion object {
        private const val LOG_TAG = "AppletsActivity"
    }

    /**
     * Resolved once when the activity is constructed and may be null; the three sources below then
     * emit empty lists instead of calling it.
     */
    private val appletService =
        com.alibaba.android.arouter.launcher.ARouter.getInstance().navigation(AppletService::class.java)

    /**
     * A getter, so every read builds a new Single and each refreshData gets a fresh query run on
     * the io scheduler.
     */
    private val allApplets: Single<List<Applet>>
        get() = (appletService?.allApplets ?: Single.just(emptyList()))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())


    private val myApplets: Single<List<Applet>>
        get() = (appletService?.myApplets ?: Single.just(emptyList()))
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())

    // At most the first 8 recently used applets are shown
    private val usedApplets: Single<List<Applet>>
        get() =
            Single.fromCallable(Callable {
                // The lookup sits inside fromCallable, so it runs on the io thread at subscription
                // time rather than when the property is read; with 12 entries take(8) keeps the
                // first 8, and with 3 it keeps all 3.
                appletService?.usedApplets?.take(8) ?: emptyList()
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io())


    /**
     * The three adapters are created in initView, so invalidateUI must not run before onCreate has
     * finished or these lateinit reads would throw.
     */
    private lateinit var allAppletsAdapter: BaseAdapter<Applet>
    private lateinit var myAppletsAdapter: BaseAdapter<Applet>
    private lateinit var usedAppletsAdapter: BaseAdapter<Applet>

    /**
     * Builds the toolbar, the search entry and three four-column grids whose item binding and
     * click handling are the same apart from the RecyclerView context used to launch the applet.
     */
    private fun initView() {
        setSupportActionBar(findViewById(R.id.applet_toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.tvSearch).setOnClickListener {
            com.alibaba.android.arouter.launcher.ARouter.getInstance().build("/finoapplet/appletsSearchActivity")
                .navigation(this)
        }
        val usedRv = findViewById<RecyclerView>(R.id.rvUsedApplets)
        // With four columns, the eight used applets fill at most two rows.
        usedRv.layoutManager = GridLayoutManager(usedRv.context, 4)
        usedAppletsAdapter = BaseAdapter()
        usedAppletsAdapter.item(R.layout.fino_applet_item_applet_in_horizontal_list,
                { BaseAdapter.ViewHolder(it) },
                { applet, _ ->
                    itemView.findViewById<RoundedImageView>(R.id.iv_icon).apply {
                        // The default avatar covers loading, load errors and a null logoUrl;
                        // override(70) asks Glide to decode at 70 by 70 pixels.
                        Glide.with(this).load(applet.logoUrl).apply(RequestOptions().placeholder(R.drawable.fc_default_applet_avatar).error(R.drawable.fc_default_applet_avatar)
                                .fallback(R.drawable.fc_default_applet_avatar).override(70).autoClone()).into(this)
                    }
                    itemView.findViewById<TextView>(R.id.tv_name).apply { text = applet.name }
                    // Returns showCollect's true, which consumes the long press so the item's
                    // click handler does not also launch the applet.
                    itemView.setOnLongClickListener {
                        showCollect(itemView, applet)
                    }
                }, onClick = { applet, _ ->
                    FinoChatClient.getInstance().appletManager.startApp(usedRv.context, applet.appId)
                })
        usedRv.adapter = usedAppletsAdapter

        // Same binding as the used grid; only the data set and launch context differ.
        val myRv = findViewById<RecyclerView>(R.id.rvMyApplets)
        myRv.layoutManager = GridLayoutManager(myRv.context, 4)
        myAppletsAdapter = BaseAdapter()
        myAppletsAdapter.item(R.layout.fino_applet_item_applet_in_horizontal_list,
                { BaseAdapter.ViewHolder(it) },
                { applet, _ ->
                    itemView.findViewById<RoundedImageView>(R.id.iv_icon).apply {
                        Glide.with(this).load(applet.logoUrl).apply(RequestOptions().placeholder(R.drawable.fc_default_applet_avatar).error(R.drawable.fc_default_applet_avatar)
                    .fallback(R.drawable.fc_default_applet_avatar).override(70).autoClone()).into(this)
                    }
                    itemView.findViewById<TextView>(R.id.tv_name).apply { text = applet.name }
                    itemView.setOnLongClickListener {
                        showCollect(itemView, applet)
                    }
                }, onClick = { applet, _ ->
                    FinoChatClient.getInstance().appletManager.startApp(myRv.context, applet.appId)
                })
        myRv.adapter = myAppletsAdapter

        // Same binding again, for the full applet list.
        val allRv = findViewById<RecyclerView>(R.id.rvAllApplets)
        allRv.layoutManager = GridLayoutManager(allRv.context, 4)
        allAppletsAdapter = BaseAdapter()
        allAppletsAdapter.item(R.layout.fino_applet_item_applet_in_horizontal_list,
                { BaseAdapter.ViewHolder(it) },
                { applet, _ ->
                    itemView.findViewById<RoundedImageView>(R.id.iv_icon).apply {
                        Glide.with(this).load(applet.logoUrl).apply(RequestOptions().placeholder(R.drawable.fc_default_applet_avatar).error(R.drawable.fc_default_applet_avatar)
                                .fallback(R.drawable.fc_default_applet_avatar).override(70).autoClone()).into(this)
                    }
                    itemView.findViewById<TextView>(R.id.tv_name).apply { text = applet.name }
                    itemView.setOnLongClickListener {
                        showCollect(itemView, applet)
                    }
                }, onClick = { applet, _ ->
                    FinoChatClient.getInstance().appletManager.startApp(allRv.context, applet.appId)
                })
        allRv.adapter = allAppletsAdapter
    }

    /**
     * Shows or hides each section by whether its list is empty, and only passes non-empty lists to
     * the adapters.
     */
    private fun invalidateUI(usedList: List<Applet>, myList: List<Applet>, allList: List<Applet>) {
        // When all three lists are empty, the empty layout is shown and the method returns before
        // any adapter is touched, so the adapters keep their old data hidden behind it.
        if (usedList.isEmpty() && myList.isEmpty() && allList.isEmpty()) {
            findViewById<RelativeLayout>(R.id.rlEmpty).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llApplets).visibility = View.GONE
            return
        } else {
            findViewById<RelativeLayout>(R.id.rlEmpty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llApplets).visibility = View.VISIBLE
        }
        // An empty section keeps its previous adapter contents, which stay invisible because the
        // header and grid are hidden.
        if (usedList.isEmpty()) {
            findViewById<TextView>(R.id.tvUsedApplets).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvUsedApplets).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvUsedApplets).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvUsedApplets).visibility = View.VISIBLE
            usedAppletsAdapter.setData(usedList)
        }
        if (myList.isEmpty()) {
            findViewById<TextView>(R.id.tvMyApplets).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvMyApplets).visibility = View.GONE
            findViewById<View>(R.id.dividerMyApplets).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvMyApplets).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvMyApplets).visibility = View.VISIBLE
            // The divider separates this section from the one above it, so it shows only when the
            // used section is visible; with used empty and my applets non-empty, it stays gone.
            findViewById<View>(R.id.dividerMyApplets).visibility = if (usedList.isNotEmpty()) View.VISIBLE else View.GONE
            myAppletsAdapter.setData(myList)
        }
        if (allList.isEmpty()) {
            findViewById<TextView>(R.id.tvAllApplets).visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvAllApplets).visibility = View.GONE
            findViewById<View>(R.id.dividerAllApplets).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvAllApplets).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.rvAllApplets).visibility = View.VISIBLE
            // Shown when either section above is visible; for example, with used and my lists
            // empty and the all list non-empty, the divider is hidden.
            findViewById<View>(R.id.dividerAllApplets).visibility =
                if (usedList.isNotEmpty() || myList.isNotEmpty()) View.VISIBLE else View.GONE
            allAppletsAdapter.setData(allList)
        }
    }


    @SuppressLint("CheckResult")
    fun refreshData() {
        // zip emits only once all three sources succeed; if any one fails, the whole result goes
        // to the error callback below.
        Single.zip(usedApplets, myApplets, allApplets, Function3<List<Applet>, List<Applet>, List<Applet>, List<List<Applet>>> { usedList, myList, allList ->
            listOf(usedList, myList, allList)
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({
                // The indices follow the listOf order in the zipper: used, then my, then all.
                invalidateUI(it[0], it[1], it[2])
            }, {
                Log.e(LOG_TAG, "refreshData : ${it.localizedMessage}")
                // Any failure is shown as the empty state rather than leaving the previous lists
                // on screen.
                invalidateUI(emptyList(), emptyList(), emptyList())
            })
    }

    /**
     * Opens a one-item popup on the pressed view that toggles whether the applet is in the user's
     * collection.
     */
    fun showCollect(view: View, applet: Applet): Boolean {
        val popupMenu = PopupMenu(this, view, Gravity.CENTER)
        // Membership is checked by appId once, when the menu opens; the click handler uses this
        // snapshot even if the cache changes while the menu is showing.
        val collected = myAppletCache.any { it.appId == applet.appId }
        // The single item has id 1, and its label depends on whether the applet is already
        // collected.
        popupMenu.getMenu().add(0, 1, 0, if (collected) "取消收藏" else "收藏")
        // The clicked item is ignored because the menu holds only one entry.
        popupMenu.setOnMenuItemClickListener { _ ->
            (if (collected) appletService.cancelAddToMyApplet(applet.appId)
            else appletService.addToMyApplets(applet.appId))
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({
                Toast.makeText(this, if (collected) "取消收藏成功" else "收藏成功", Toast.LENGTH_SHORT).show()
                // Reloads all three lists so the my-applets section reflects the change.
                refreshData()
            }, {
                Toast.makeText(this, "请求失败", Toast.LENGTH_SHORT).show()
                // On failure nothing is refreshed, so the screen keeps showing the state from
                // before the request.
                Log.e(LOG_TAG, "collect failed", it)
            })
            // Tells the popup menu that the click was handled.
            true
        }
        popupMenu.show()
        // The long-click listeners return this value, which marks the long press as consumed.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fino_applet_activity_applets)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the lists reload after returning from search or from a launched
        // applet, as well as on first display.
        refreshData()
    }

}
