/*
 * Shows the signed-in user's profile page: avatar, display name and short user id, above a list of
 * menu entries supplied by the plugin manager. Each resume reloads the avatar and name and
 * rebuilds the menu adapter. The name is the cached one unless no rooms are loaded or it is blank;
 * otherwise it is fetched from the home server on an IO thread and posted to the UI thread. Entry
 * 102 drives account binding: unbound taps go to the plugin listener, bound taps offer unbinding
 * through bindApi, and binding results return through onActivityResult.
 */
package com.syvonix.finochat.mine.view

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.finsdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.mine.rest.bindApi
import com.syvonix.finochat.modules.base.BaseFragment
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.sdk.IPluginManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.utility.views.LoadingDialog
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fc_fragment_mine.*

import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.support.v4.startActivity
import org.gallarel.androidsdk.data.MyUser
import org.gallarel.androidsdk.rest.callback.ApiCallback
import org.gallarel.androidsdk.rest.model.MatrixError

class MineFragment : BaseFragment() {

    companion object {
        private const val LOG_TAG = "MineFragment"
        /**
         * Distinct request codes that onActivityResult switches on; only the fact that they differ
         * matters to the code here.
         */
        private const val REQ_BIND_CONFLICT = 544
        private const val REQ_AUTH_AND_BIND = 598
    }

    /**
     * Read once in the init block with two !! dereferences, so the fragment can only be
     * constructed while a session with a loaded user exists; otherwise construction throws.
     */
    private val userModel: MyUser
    /**
     * Built on first use in onViewCreated on the main thread, so no locking mode is requested;
     * context!! requires the fragment to be attached by then.
     */
    private val dividerItemDecoration: DividerItemDecoration by lazy(LazyThreadSafetyMode.NONE) {
        DividerItemDecoration(ContextCompat.getDrawable(context!!, R.drawable.divider))
    }

    init {
        userModel = ServiceFactory.getInstance().sessionManager.currentSession!!.myUser!!
    }

    /**
     * On success, either request rebinds the menu list after 100 ms, so each holder rereads
     * keycloakId from the session and updates the binding label for entry 102.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_AUTH_AND_BIND -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        rv_mine?.postDelayed({ rv_mine?.adapter?.notifyDataSetChanged() }, 100)
                    }

                    Activity.RESULT_CANCELED -> {
                        // A canceled result with no data carries no error code and is dropped. Any
                        // code other than 409 also does nothing, including the default 0 when the
                        // extra is absent.
                        data ?: return
                        val errCode = data.getIntExtra("ERROR_CODE", 0)
                        if (errCode == 409) {
                            // keycloakId conflict
                            val token = data.getStringExtra("KEY_CLOAK_TOKEN")
                            val err = data.getStringExtra("ERR")
                            // Passes the returned error text and token on to the conflict screen;
                            // its outcome comes back under REQ_BIND_CONFLICT and rebinds the list
                            // only on RESULT_OK.
                            BindConflictActivity.start(
                                this,
                                err,
                                token,
                                REQ_BIND_CONFLICT
                            )
                        }
                    }
                }
            }

            REQ_BIND_CONFLICT -> {
                if (resultCode == Activity.RESULT_OK) {
                    rv_mine?.postDelayed({ rv_mine?.adapter?.notifyDataSetChanged() }, 100)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fc_fragment_mine, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Both refreshes run on every resume, so returning from another screen reloads the avatar
        // and name and replaces the menu adapter with a new one.
        refreshInfo()
        refreshMenuItems()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        settingsContainer.setOnClickListener {
            startActivity<SettingActivity>()
        }
        mineContainer.setOnClickListener {
            startActivity<PersonalDetailActivity>()
        }

        // clear user_id's prefix @ and :xxx
        userId?.text = "@(.*):.*".toRegex().find(userModel.user_id)?.groupValues?.get(1)

        rv_mine?.layoutManager = LinearLayoutManager(context)
        // rv_mine is used without a safe call here, so the inflated layout must contain it; the
        // decoration is added once per view creation.
        rv_mine.addItemDecoration(dividerItemDecoration)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reloads the profile when the page becomes visible while the fragment is already resumed;
        // the menu list is not rebuilt on this path.
        if (isVisibleToUser && isResumed) {
            refreshInfo()
        }
    }

    /**
     * The default argument reads the cached name at call time, and null becomes the "unset" string
     * resource. Network callbacks call this off the main thread, so the text is set through
     * runOnUiThread, and nothing happens when the context is already gone.
     */
    fun loadDisplayName(displayName: String? = userModel.displayname) {
        val nickname = if (displayName == null) {
            getString(R.string.finomine_un_set)
        } else {
            displayName
        }.also {
            Log.d("mukui88", "displayName = $it")
        }
        context?.runOnUiThread {
            displayNameText?.text = nickname
        }
    }

    @SuppressLint("CheckResult")
    private fun refreshInfo() {

        avatar?.let {
            ImageLoaders.userAvatarLoader().loadByUserId(
                it.context,
                userModel.user_id,
                it
            )
        }

        val rooms = ServiceFactory.getInstance().sessionManager.currentSession?.dataHandler?.store?.rooms
        // Use the local displayname unless the room list is empty or the name is blank
        if (rooms?.isEmpty() != true && !userModel.displayname.isNullOrBlank()) {
            loadDisplayName()
        } else {
            // Observable.just(1) only moves the request onto an IO thread. The subscription ends
            // at DESTROY_VIEW, but a callback already issued can still call loadDisplayName, which
            // tolerates a detached context and a missing view.
            Observable.just(1)
                .compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribeOn(Schedulers.io())
                .subscribe({
                    val profileApiClient = ServiceFactory.getInstance().sessionManager.currentSession?.profileApiClient
                    profileApiClient
                        ?.displayname(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
                                      object : ApiCallback<String> {
                                          override fun onSuccess(info: String?) {
                                              Log.e(LOG_TAG, "From HomeServer:${info}")
                                              // Every failure path falls back to the cached name,
                                              // so the label is always filled, with the "unset"
                                              // text as a last resort.
                                              loadDisplayName(info)
                                          }

                                          override fun onNetworkError(e: Exception?) {
                                              loadDisplayName()
                                          }

                                          override fun onMatrixError(e: MatrixError?) {
                                              loadDisplayName()
                                          }

                                          override fun onUnexpectedError(e: Exception?) {
                                              loadDisplayName()
                                          }
                                      })
                }, {
                    val message = it.localizedMessage ?: "Unknown exception with null localizedMessage."
                    Log.e(LOG_TAG, "Load displayName from HomeServer failed: $message")
                    loadDisplayName()
                })
        }
    }

    private fun refreshMenuItems() {
        // add menus
        val items = ServiceFactory.getInstance().pluginManager.mineMenuItems
        val listener = ServiceFactory.getInstance().pluginManager.mineMenuSelectListener
        // The adapter is created before the emptiness check, and context!! throws if the fragment
        // is detached. An empty list only hides rv_mine and leaves any earlier adapter attached.
        val adapter = MineItemAdapter(context!!, items, this, listener)

        if (items.isNotEmpty()) {
            rv_mine?.visibility = View.VISIBLE
            rv_mine?.adapter = adapter
            rv_mine?.adapter?.notifyDataSetChanged()
        } else {
            rv_mine?.visibility = View.GONE
        }
    }

    /**
     * Renders the plugin's menu items in list order. The fragment and listener are handed to every
     * holder so that clicks can reach the plugin and the fragment's string resources.
     */
    class MineItemAdapter(
        context: Context,
        items: List<IPluginManager.MenuItem>,
        private val fragment: MineFragment,
        private val listener: IPluginManager.MenuSelectListener?
    ) : RecyclerView.Adapter<MineItemAdapter.MenuHolder>() {
        private val menuItems: List<IPluginManager.MenuItem> = items
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItemCount(): Int {
            return menuItems.size
        }

        override fun onBindViewHolder(holder: MenuHolder, position: Int) {
            holder.bindMenu(menuItems[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
            return MenuHolder(inflater.inflate(R.layout.fc_mine_item, parent, false), fragment, listener, this)
        }

        class MenuHolder(
            itemView: View,
            private val fragment: MineFragment,
            private val listener: IPluginManager.MenuSelectListener?,
            private val adapter: MineItemAdapter
        ) : RecyclerView.ViewHolder(itemView) {
            private val icon: ImageView = itemView.findViewById(R.id.iv_icon)
            private val name: TextView = itemView.findViewById(R.id.tv_name)
            private val addition: TextView = itemView.findViewById(R.id.addition)

            fun bindMenu(item: IPluginManager.MenuItem) {
                // Holders are recycled, so every field is set on each bind, and the addition text
                // is cleared for entries other than 102 so that a reused row never shows a stale
                // binding label.
                icon.setImageResource(item.iconRes)
                name.text = item.name
                // The net disk entry's raw name is replaced by the localized files_space string.
                if (item.name == "qmessages.netdisk") {
                    name.text = fragment.getString(R.string.files_space)
                }
                // A new loading dialog is made on each bind, using this row's context, and is
                // shown only once unbinding starts.
                val loadingDialog = LoadingDialog(itemView.context, "正在解除绑定")

                // 102: account binding entry
                if (item.id == 102) {
                    // The binding state comes from keycloakId in the session credentials payload;
                    // null or blank counts as unbound.
                    val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                    val payload = session.credentials.payload
                    val keycloakId = payload?.get("keycloakId") as String?
                    addition.text = if ((keycloakId != null) && !keycloakId.isBlank()) {
                        "已绑定"
                    } else {
                        "去绑定"
                    }
                } else {
                    addition.text = ""
                }

                // The click reads keycloakId again instead of using the value from bind time, so
                // it reflects any change made since the row was last bound.
                itemView.setOnClickListener {
                    when (item.id) {
                        102 -> {
                            val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                            val payload = session.credentials.payload
                            val keycloakId = payload?.get("keycloakId") as String?
                            if (keycloakId.isNullOrBlank()) {
                                // not bound yet: the plugin handles binding
                                val extras = HashMap<String, Any>()
                                // Only this path passes extras, with the fragment under
                                // "fragment"; other entries reach the listener with null extras.
                                extras["fragment"] = fragment
                                listener?.onMenuSelect(
                                    fragment.context, item, extras
                                )
                            } else {
                                AlertDialog.Builder(fragment.context)
                                    .setPositiveButton("解绑") { dialog, _ ->
                                        dialog.dismiss()
                                        loadingDialog.show()
                                        // Disposed at the fragment's DESTROY_VIEW. On success the
                                        // id is removed locally and the list rebinds after 100 ms,
                                        // so this row's label switches. On failure the dialog
                                        // closes and the error is logged.
                                        bindApi.unbind().bindUntilEvent(fragment, FragmentEvent.DESTROY_VIEW)
                                            .asyncIO()
                                            .subscribe({ _ ->
                                                removeKeyCloakId()
                                                itemView.postDelayed({
                                                                         adapter.notifyDataSetChanged()
                                                                     }, 100)
                                                loadingDialog.dismiss()
                                                Toast.makeText(fragment.context!!, "解除绑定成功", Toast.LENGTH_SHORT)
                                                    .show()
                                            }, {
                                                loadingDialog.dismiss()
                                                Log.e(LOG_TAG, it, "bindApi.unbind()")
                                                Toast.makeText(fragment.context!!, "解除绑定失败", Toast.LENGTH_SHORT)
                                                    .show()
                                            })
                                    }.setNegativeButton("取消") { dialog, _ ->
                                        dialog.cancel()
                                    }
                                    .setMessage("确认解除绑定？")
                                    .show()
                            }
                        }

                        // 100: net disk space
                        100 -> {
                            // Entry 100 opens the net disk route only when the license feature
                            // isNetDisk is set; otherwise the tap does nothing.
                            if (FinoChatSDKCoreClient.getInstance().finoLicenseService().feature.isNetDisk) {
                                val postcard = ARouter.getInstance().build("/finonetdisk/space")
                                postcard.navigation(itemView.context)
                            }
                        }

                        else -> {
                            // Any other id goes to the plugin listener with this row's context; a
                            // null listener makes the tap a no-op.
                            listener?.onMenuSelect(itemView.context, item, null)
                        }
                    }
                }
            }


            /**
             * Deletes keycloakId from the home server config's credentials payload and stores that
             * config through loginStorage.replaceCredentials, so later bindings of entry 102 read
             * it as absent. currentSession!! throws if no session exists.
             */
            fun removeKeyCloakId() {
                val session = ServiceFactory.getInstance().sessionManager.currentSession!!
                val cfg = session.homeServerConfig

                cfg.credentials.payload.remove("keycloakId")
                ServiceFactory.getInstance().sessionManager.loginStorage
                    .replaceCredentials(cfg)
            }
        }
    }
}
