package com.syvonix.finoapplet.view

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.k0
import androidx.lifecycle.h0
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.finoapplet.R
import com.syvonix.finoapplet.finoappletapi.Applet
import com.syvonix.finoapplet.rest.getLogoUrl
import com.syvonix.finoapplet.viewmodel.AppletViewModel
import com.syvonix.finochat.components.recyclerview.BaseListAdapter
import com.syvonix.finochat.components.recyclerview.DiffItemCallback
import com.syvonix.finochat.components.recyclerview.dividerItemDecoration
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdk.FinoChatClient
import com.makeramen.roundedimageview.RoundedImageView
import j.e.a.c
import j.e.a.q.h_2
import org.jetbrains.anko.dip

class MyAppletsActivity : BaseActivity() {

    private lateinit var myAppletsAdapter: BaseListAdapter<Applet>
    private val viewModel by lazy {
        h0.a(this).a(AppletViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fino_applet_activity_my_applets)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.d(true)

        val rvApplets = findViewById<RecyclerView>(R.id.rvApplets)
        rvApplets.addItemDecoration(rvApplets.context.dividerItemDecoration(paddingLeft = rvApplets.context.dip(80)))
        // Rows are matched by appId, so two applets sharing an appId count as the same item.
        val adapter = BaseListAdapter<Applet>(DiffItemCallback(Applet::appId))
        adapter.item(R.layout.fino_applet_item_applet_in_vertical_list, { applet, _ ->
            val ivIcon: RoundedImageView = itemView.findViewById(R.id.ivIcon)
            val options = h_2()
                    .e(R.drawable.fc_default_applet_avatar)
                    .b(R.drawable.fc_default_applet_avatar)
                    .c(R.drawable.fc_default_applet_avatar)
                    .a(70)
                    .a()
            c.a(ivIcon)
                    .a(applet.getLogoUrl())
                    .a(options)
                    .a(ivIcon)
            itemView.findViewById<TextView>(R.id.tvName).text = applet.name
            with(itemView.findViewById<ImageView>(R.id.ivStar)) {
                visibility = View.GONE
            }
            itemView.setOnLongClickListener {
                k0(this@MyAppletsActivity, itemView, Gravity.CENTER).let {
                    it.b().inflate(R.menu.fino_applet_menu_applet, it.a())
                    // Delete is hidden in this list; only cancelling the favourite is handled.
                    it.a().findItem(R.id.menu_delete)?.isVisible = false
                    it.a(k0.d { item ->
                        when (item.itemId) {
                            R.id.menu_cancel_favourite -> {
                                viewModel.cancelAddToMyAppletsFromMy(applet.appId)
                            }
                        }
                        // Every menu id is reported as handled, including ones with no branch
                        // above.
                        true
                    })
                    it.c()
                }
                // Returning true consumes the long press, so the row's onClick does not also fire.
                true
            }
        }, onClick = { applet, _ ->
            FinoChatClient.getInstance().appletManager.startApp(rvApplets.context, applet.appId)
        })
        rvApplets.adapter = adapter
        myAppletsAdapter = adapter

        observe(viewModel.getMyApplets()) { applets ->
            myAppletsAdapter.submitList(applets)
            // This forces every row to rebind, even when the new list equals the old one.
            myAppletsAdapter.notifyDataSetChanged()
            // The empty view shows for both a null and an empty list.
            findViewById<RelativeLayout>(R.id.rlEmpty).visibility =
                if (applets?.isNotEmpty() == true) View.GONE else View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // The list reloads on every resume, so changes made on other screens appear when returning
        // here.
        viewModel.loadMyApplets()
    }
}
