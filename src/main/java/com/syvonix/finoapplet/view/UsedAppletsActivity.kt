/*
 * Shows the applets the user has recently used as a vertical list, with each row giving the icon,
 * the name and a star when the applet is also in myAppletCache. The activity observes
 * viewModel.usedApplets, feeds each emission to the adapter and shows or hides an empty view. A
 * tap starts the applet through FinoChatClient's applet manager. A long press opens a menu that
 * sends the cancel-favourite or remove request back to the view model.
 */
package com.syvonix.finoapplet.view

import android.os.Bundle
import android.view.Gravity
import android.view.View

import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.syvonix.finoapplet.R
import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.rest.logoUrl
import com.syvonix.finoapplet.tool.myAppletCache
import com.syvonix.finoapplet.viewmodel.AppletViewModel
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdk.FinoChatClient

import kotlinx.android.synthetic.main.fino_applet_activity_used_applets.*
import kotlinx.android.synthetic.main.fino_applet_item_applet_in_vertical_list.view.*

import org.jetbrains.anko.dip

/**
 * 最近使用的应用
 */
class UsedAppletsActivity : BaseActivity() {

    private lateinit var usedAppletsAdapter: BaseListAdapter<Applet>

    /**
     * Created lazily on first use, and tied to this activity's lifetime through
     * ViewModelProviders.
     */
    private val viewModel: AppletViewModel by lazy {
        ViewModelProviders.of(this).get(AppletViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fino_applet_activity_used_applets)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The row divider starts 80 dp in from the left edge instead of spanning the full width.
        rvApplets.addItemDecoration(rvApplets.context.dividerItemDecoration(paddingLeft = rvApplets.context.dip(80)))
        usedAppletsAdapter = BaseListAdapter<Applet>(DiffItemCallback<Applet>(Applet::appId)).apply {
            // Glide uses the default avatar as placeholder, error and fallback image, so a null
            // logoUrl still shows an icon. The image is requested at 70 px.
            item(R.layout.fino_applet_item_applet_in_vertical_list,
                onBind = { applet, _ ->
                    val icon = itemView.ivIcon
                    val logoUrl = applet.logoUrl
                    val defaultAvatar = R.drawable.fc_default_applet_avatar
                    val options = RequestOptions()
                        .placeholder(defaultAvatar)
                        .error(defaultAvatar)
                        .fallback(defaultAvatar)
                        .override(70)
                        .autoClone()
                    Glide.with(icon).load(logoUrl).apply(options).into(icon)
                    itemView.tvName.text = applet.name

                    val isMyApplet = myAppletCache.any { it.appId == applet.appId }
                    itemView.ivStar.visibility = if (isMyApplet) View.VISIBLE else View.GONE

                    itemView.setOnLongClickListener {
                        PopupMenu(this@UsedAppletsActivity, itemView, Gravity.CENTER).apply {
                            menuInflater.inflate(R.menu.fino_applet_menu_applet, menu)

                            // isMyApplet is captured when the row binds, so the cancel-favourite
                            // item follows myAppletCache as it was at that bind.
                            menu.findItem(R.id.menu_cancel_favourite)?.isVisible = isMyApplet

                            setOnMenuItemClickListener {
                                when (it.itemId) {
                                    R.id.menu_cancel_favourite -> {
                                        viewModel.cancelAddToMyAppletsFromUsed(applet.appId)
                                    }
                                    R.id.menu_delete -> {
                                        viewModel.removeAppletFromUsed(applet.appId)
                                    }
                                }
                                true
                            }

                            show()
                        }

                        // Returning true stops the same press from also firing onClick, which
                        // would start the applet.
                        true // 消费掉此事件
                    }
                },
                onClick = { applet, _ ->
                    FinoChatClient.getInstance().appletManager.startApp(rvApplets.context, applet.appId)
                }
            )
        }

        rvApplets.adapter = usedAppletsAdapter

        observe(viewModel.usedApplets) {
            usedAppletsAdapter.submitList(it)
            // Forces every row to rebind even when the diff on appId sees no change, so the star
            // is recomputed from myAppletCache.
            usedAppletsAdapter.notifyDataSetChanged()
            // A null or empty list shows the empty view.
            rlEmpty.visibility = if (it.isNullOrEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The list is reloaded each time the screen returns to the front, for example after an
        // applet started from it is closed.
        viewModel.loadUsedApplets()
    }

}
