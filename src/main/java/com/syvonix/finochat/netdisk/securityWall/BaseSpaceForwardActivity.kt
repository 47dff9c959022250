/*
 * Forwards a netdisk space file to several rooms, optionally with security wall settings taken
 * from an attached SecurityWallFragment. A subclass must assign `file` before calling either
 * method. initSecurityWallFragment decides whether the settings fragment is shown and stores it in
 * mFragment. sendForward reads the fragment's model and traceable flag, builds one ForwardMultiReq
 * and calls NetdiskService. On success it posts a chat message into every successful room, then,
 * on the main thread, refreshes private space lists and closes the screen with RESULT_OK.
 */
package com.syvonix.finochat.netdisk.securityWall

import android.annotation.SuppressLint
import android.app.Activity
import android.text.TextUtils
import android.widget.Toast

import com.syvonix.finochat.model.space.ForwardMultiReq
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.SpaceType
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.repository.eventbus.SpaceFileRefreshEvent
import com.syvonix.finochat.repository.matrix.addFlag
import com.syvonix.finochat.repository.message.MessageSendService
import com.syvonix.finochat.repository.netdisk.NetdiskService
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.gallarel.androidsdk.MXSession
import org.gallarel.androidsdk.rest.model.message.MediaMessage
import org.gallarel.androidsdk.rest.model.message.Message

import retrofit2.HttpException

@SuppressLint("CheckResult")
abstract class BaseSpaceForwardActivity : BaseActivity() {

    /**
     * Stays null when initSecurityWallFragment declines to attach the fragment; sendForward then
     * sends a null security wall and traceable false.
     */
    protected var mFragment: SecurityWallFragment? = null

    /**
     * Captured once when the activity object is constructed, so later session switches are not
     * seen here.
     */
    protected val mSession: MXSession =
            ServiceFactory.getInstance().sessionManager.currentSession
    protected val mMyUserId: String =
            mSession.myUserId;

    protected lateinit var file: SpaceFile
    /**
     * Builds a fresh MessageSendService per call, bound to the room looked up by id in the current
     * session.
     */
    private fun sendMessage(message: Message, it: String) {
        val room = mSession.dataHandler.getRoom(it)
        val messageSendService = MessageSendService(mSession, room)
        messageSendService.send(message)
    }

    companion object {
        private const val TAG = "BaseSpaceForward"
    }


    /**
     * The fragment is attached only if the netdisk room menu is enabled, the file is not public,
     * the current user owns it, its type is not one of the four listed message types, and the
     * intent's "isGroup" extra is false or absent.
     */
    protected fun initSecurityWallFragment() {
        if (ServiceFactory.getInstance().options.appConfig.roomMenu.netdisk) {
            if (!file.public) {
                if (file.owner == ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId) {
                    if (file.type != "m.text" && file.type != "m.alert" && file.type != "m.url" && file.type != "m.location" && !intent.getBooleanExtra(
                            "isGroup",
                            false
                        )
                    ) {
                        // Looking the fragment up by tag first reuses an instance already in the
                        // fragment manager, for example after recreation, instead of adding a
                        // second one.
                        if (supportFragmentManager.findFragmentByTag(SecurityWallFragment::class.java.name) == null) {
                            mFragment =
                                    SecurityWallFragment().setSpaceFile(file).setMonitorVisible(true)
                                            .allowChangeTraceable(true)
                            supportFragmentManager.beginTransaction()
                                .add(
                                    R.id.fragmentContainer,
                                    mFragment!!,
                                    SecurityWallFragment::class.java.name
                                )
                                .commit()
                        } else {
                            mFragment = supportFragmentManager.findFragmentByTag(SecurityWallFragment::class.java.name) as? SecurityWallFragment
                        }
                    }
                }
            }
        }
    }


    protected fun sendForward(
            groupsList: ArrayList<String>
    ) {
        // A null model or empty password skips the check; otherwise the password must be exactly 6
        // characters, so "12345" shows a toast and sends nothing.
        val securityWallModel = mFragment?.getSecurityWallModel()
        if (securityWallModel != null && !TextUtils.isEmpty(securityWallModel.password)) {
            if (securityWallModel.password?.length != 6) {
                Toast.makeText(
                    this,
                    R.string.fino_net_disk_security_wall_6_password,
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }
        val req = ForwardMultiReq(
                mSession.myUserId,
                file.type,
                file.content!!,
                file.netdiskID,
            ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId,
            null,
            file.owner,
                file.public,
            mFragment?.isTraceable() ?: false,
            groupsList,
            ArrayList(),
            securityWallModel
        )
        // doOnSuccess sits before observeOn, so the per-room sends run on the io scheduler ahead
        // of the UI callback; an exception thrown there is routed to the error handler below.
        NetdiskService.forwardMultiple(req)
            .compose(bindToLifecycle())
            .subscribeOn(Schedulers.io())
            .doOnSuccess { rsp ->
                //调用新建消息的send方法发送消息
                if (file.message !is MediaMessage) {
                    for (it in rsp.successRoom) {
                        sendMessage(file.message!!, it)
                    }
                } else {
                    val msg = file.message as MediaMessage
                    // Pairs rooms and results by position, so successRes needs at least as many
                    // entries as successRoom; the same msg object is updated and sent for each
                    // room.
                    rsp.successRoom.forEachIndexed { index, roomId ->
                        if (file.securityWall != null || req.securityWall != null)
                            msg.addFlag(2)
                        msg.setUrl(null, rsp.successRes[index])
                        sendMessage(msg, roomId)
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ rsp ->
                Log.e(TAG, "failed_users:" + rsp.failedUsers + "\n failed_group:" + rsp.failedRooms)
                // Signals listeners to reload the private space file list after a successful
                // forward.
                SpaceFileRefreshEvent(SpaceType.Private).post()
                Toast.makeText(this, this.getString(R.string.send_ok), Toast.LENGTH_SHORT).show()
                setResult(Activity.RESULT_OK)
                finish()
            }, {
                // HTTP 410 gets the dedicated error_delete message; any other failure, including
                // non-HTTP errors, shows send_failure.
                if ((it as? HttpException)?.code() == 410) {
                    Toast.makeText(this, getString(R.string.error_delete), Toast.LENGTH_SHORT)
                        .show()
                } else {
                    Toast.makeText(this, getString(R.string.send_failure), Toast.LENGTH_SHORT)
                        .show()
                }
                Log.e(TAG, it.message ?: "")
            })
    }

}
