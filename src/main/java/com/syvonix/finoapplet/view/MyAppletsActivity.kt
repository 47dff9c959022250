/*
 * Lists the user's saved applets and lets them open one or remove it from the list. onResume asks
 * the view model to reload the applets. The observer on myApplets then pushes each result into the
 * adapter and toggles the empty view. A tap on a row starts the applet through the chat client's
 * applet manager. A long press opens a menu whose cancel item calls the view model to drop that
 * applet.
 */
package com.syvonix.finoapplet.view

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finoapplet.R
import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.rest.logoUrl
import com.syvonix.finoapplet.viewmodel.AppletViewModel
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdk.FinoChatClient
import com.makeramen.roundedimageview.RoundedImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.dip

class MyAppletsActivity : BaseActivity() {

    private lateinit var myAppletsAdapter: BaseListAdapter<Applet>
    /**
     * The view model is created on first use, which happens in onCreate when the observer is
     * attached.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(AppletViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fino_applet_activity_my_applets)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val rvApplets = findViewById<RecyclerView>(R.id.rvApplets)
        // The 80dp left padding starts each divider to the right of the icon column.
        rvApplets.addItemDecoration(rvApplets.context.dividerItemDecoration(paddingLeft = rvApplets.context.dip(80)))
        // Rows are matched by appId when the adapter diffs successive lists.
        val adapter = BaseListAdapter<Applet>(DiffItemCallback(Applet::appId))
        adapter.item(R.layout.fino_applet_item_applet_in_vertical_list, { applet, _ ->
            val ivIcon: RoundedImageView = itemView.findViewById(R.id.ivIcon)
            val options = RequestOptions()
                    .placeholder(R.drawable.fc_default_applet_avatar)
                    .error(R.drawable.fc_default_applet_avatar)
                    .fallback(R.drawable.fc_default_applet_avatar)
                    .override(70)
                    .autoClone()
            Glide.with(ivIcon)
                    .load(applet.logoUrl)
                    .apply(options)
                    .into(ivIcon)
            itemView.findViewById<TextView>(R.id.tvName).text = applet.name
            with(itemView.findViewById<ImageView>(R.id.ivStar)) {
                // The star is hidden for every row in this screen.
                visibility = View.GONE
            }
            itemView.setOnLongClickListener {
                PopupMenu(this@MyAppletsActivity, itemView, Gravity.CENTER).let {
                    it.getMenuInflater().inflate(R.menu.fino_applet_menu_applet, it.getMenu())
                    // Delete is hidden, so the only handled action is cancelling the favourite.
                    it.getMenu().findItem(R.id.menu_delete)?.isVisible = false
                    it.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.menu_cancel_favourite -> {
                                // Removal goes through the view model, and the list redraws once
                                // myApplets emits again.
                                viewModel.cancelAddToMyAppletsFromMy(applet.appId)
                            }
                        }
                        // Returning true marks any chosen item as handled, including ones with no
                        // branch.
                        true
                    })
                    it.show()
                }
                // Consuming the long press stops the row's tap handler from also starting the
                // applet.
                true
            }
        }, onClick = { applet, _ ->
            FinoChatClient.getInstance().appletManager.startApp(rvApplets.context, applet.appId)
        })
        rvApplets.adapter = adapter
        myAppletsAdapter = adapter

        observe(viewModel.myApplets) { applets ->
            myAppletsAdapter.submitList(applets)
            // After the diffed update, this rebinds every row as well.
            myAppletsAdapter.notifyDataSetChanged()
            // A null or empty list shows the empty placeholder, and any applet hides it.
            findViewById<RelativeLayout>(R.id.rlEmpty).visibility =
                if (applets?.isNotEmpty() == true) View.GONE else View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // The list reloads each time the screen returns to the foreground, so changes made
        // elsewhere appear on return.
        viewModel.loadMyApplets()
    }
}
