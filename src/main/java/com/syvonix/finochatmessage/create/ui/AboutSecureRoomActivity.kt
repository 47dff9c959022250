/*
 * Shows a fixed help screen about secure group chats. It explains that they can limit forwarding
 * and favoriting, raise a prompt on screenshots and add a watermark. It also states that a secure
 * group and its settings cannot be changed once created. onCreate inflates the layout, then
 * initViews fills the toolbar and both text views.
 */
package com.syvonix.finochatmessage.create.ui

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochatmessage.R

class AboutSecureRoomActivity: BaseActivity() {

    companion object {
        private const val ABOUT_SECURE_ROOM =
                "一、什么是保密群\n" +
                "Finchat 基于尊重隐私和安全的原则，我们针对群聊\n" +
                "的内容的转发、收藏、下载、截屏等事件做了一定的\n" +
                "约束，以确保群聊的可靠和安全。\n" +
                "\n" +
                "二、保密群的特点\n" +
                "可以保护群聊的消息，用户可以配置群里的消息是否\n" +
                "能转发、收藏等，还可以打开截屏监听事件\n" +
                "1.禁止转发：开启后用户将无法转发群里面的任何消息\n" +
                "2.禁止收藏：开启后用户将无法收藏相关消息和文件\n" +
                "3.截屏监听：当用户在截屏的时候，会有截屏提示\n" +
                "4.群水印：一旦开启保密群，将会有群聊水印\n" +
                "\n" +
                "三、保密群常见问题\n" +
                "1.创建了保密群还能撤销吗？\n" +
                "不能，保密群一旦创建完成，将不能变为普通群聊\n" +
                "2.创建了保密群配置还能改变吗？\n" +
                "不能，保密群一旦创建并设置完成，将无法再更改配置项。但您可以创建新的保密群\n" +
                ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_about_secure_room)
        // initViews must run after setContentView, because its findViewById lookups need the
        // inflated layout.
        initViews()
    }

    private fun initViews(){
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, "保密群权限")
        // The body and the heading both pass through SecurityWallReplace.replace before display,
        // while the toolbar title above is passed as written.
        findViewById<TextView>(R.id.tvContent).text = SecurityWallReplace.replace(ABOUT_SECURE_ROOM)
        findViewById<TextView>(R.id.tvTitle).text = SecurityWallReplace.replace("关于保密群")

    }
}
