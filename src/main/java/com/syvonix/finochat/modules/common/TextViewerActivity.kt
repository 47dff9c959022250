/*
 * Shows one piece of text in a full-screen portrait viewer with selectable text, optionally
 * rendered as markdown and overlaid with a user watermark. start packs the text, watermark flag,
 * room id and format into extras and opens the viewer with a scale-in animation; onBackPressed
 * plays the matching scale-out. onCreate reads those extras, renders the text and sets up the
 * watermark. It then wires a SelectableTextHelper whose copy and forward menu actions check the
 * room's secrecy settings before acting.
 */
package com.syvonix.finochat.modules.common

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.utils.markwon
import com.syvonix.finochat.model.forward.ForwardText
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.sdkcommon.R
import com.syvonix.finochat.services.IForwardManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.SecurityWallReplace
import com.syvonix.finochat.utils.WatermarkUtil
import com.syvonix.utility.utils.copyToClipboard
import com.syvonix.utility.utils.selectabletexthelper.OnSelectListener
import com.syvonix.utility.utils.selectabletexthelper.SelectableTextHelper
import com.syvonix.utility.views.WatermarkView

class TextViewerActivity : BaseActivity() {
    companion object {
        private const val EXTRA_TEXT = "EXTRA_TEXT"
        private const val EXTRA_WATERMARK = "EXTRA_WATERMARK"
        private const val EXTRA_ROOM_ID = "EXTRA_ROOM_ID"
        private const val EXTRA_FORMAT = "format"

        /**
         * Every value here is read back in onCreate. watermark defaults to off, and roomId and
         * format may be null, which leaves those extras empty when read.
         */
        fun start(context: Context, text: String, watermark: Boolean = false, roomId: String? = null, format: String? = null) {
            val intent = Intent(context, TextViewerActivity::class.java)
                    .putExtra(EXTRA_TEXT, text)
                    .putExtra(EXTRA_WATERMARK, watermark)
                    .putExtra(EXTRA_ROOM_ID, roomId)
                    .putExtra(EXTRA_FORMAT, format)
            val options = ActivityOptionsCompat.makeCustomAnimation(context, R.anim.fc_util_scale_in, android.R.anim.fade_out)
            ContextCompat.startActivity(context, intent, options.toBundle())
        }
    }

    override fun slideBackDisable() = true

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, R.anim.fc_util_scale_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.fc_sdkcommon_activity_text_viewer)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        val textTextView = findViewById<TextView>(R.id.text)
        val text = intent.getStringExtra(EXTRA_TEXT)
        // Only the exact format string markdown takes the markdown path; null or any other value
        // shows plain text. autoLinkMask is cleared first so the TextView's own auto-linking is
        // not applied to the rendered markdown.
        val isMarkdown = intent.getStringExtra(EXTRA_FORMAT) == "markdown"
        if (isMarkdown) {
            val markwon = markwon(this)
            textTextView.autoLinkMask = 0
            markwon.setMarkdown(findViewById(R.id.text), text)
        } else {
            textTextView.text = text
        }
        // Posted so it runs after layout, when lineCount is known. Multi-line text adds START to
        // the horizontal centering; a single line keeps only the centering flags.
        textTextView.post {
            textTextView.gravity = Gravity.CENTER_HORIZONTAL or (if (textTextView.lineCount > 1) {
                Gravity.START or Gravity.CENTER_VERTICAL
            } else {
                Gravity.CENTER_VERTICAL
            })
        }
        // Both the app-wide watermark switch and the per-launch extra must be on. The watermark
        // name is the current user's display name, or an empty string when there is none, and the
        // description comes from WatermarkUtil.
        if (ServiceFactory.getInstance().options.appConfig.watermark.watermark) {
            if (intent.getBooleanExtra(EXTRA_WATERMARK, false)) {
                val watermarkView = findViewById<WatermarkView>(R.id.watermark)
                val watermark = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.myUser.displayname ?: ""
                watermarkView.setWatermark(WatermarkUtil.watermarkUsername(watermark))
                watermarkView.setDescription(WatermarkUtil.watermarkCompanyName())
                watermarkView.setTextColor(0x26777777)
                watermarkView.visibility = View.VISIBLE
            }
        }
        val selectableTextHelper = SelectableTextHelper.Builder(textTextView)
                .setSelectedColor(ContextCompat.getColor(this, R.color.selected_blue))
                .setCursorHandleSizeInDp(20f)
                .setCursorHandleColor(ContextCompat.getColor(this, R.color.cursor_handle_color))
                .setSelectListener(object : OnSelectListener {
                    override fun onTextSelected(content: CharSequence?) {
                    }

                    // The room is looked up again from the room-id extra on every menu choice.
                    // When no room is found, room is null and both secrecy checks below let the
                    // action through.
                    override fun onMenuSelected(menu: String?, sequence: CharSequence?) {
                        val room = ServiceFactory.getInstance().sessionManager.getCurrentSession()!!.dataHandler.getRoom(intent.getStringExtra(EXTRA_ROOM_ID))
                        if (menu == getString(R.string.copy)) {
                            // A secret room with forwarding disabled blocks copying as well. The
                            // user gets a toast and the clipboard is left untouched.
                            if (room != null && room.state.is_secret && !room.state.enable_forward) {
                                Toast.makeText(this@TextViewerActivity, SecurityWallReplace.replace("此群是保密群，禁止复制"), Toast.LENGTH_SHORT).show()
                                return
                            }
                            if (sequence != null) {
                                copyToClipboard(this@TextViewerActivity, sequence)
                            }
                        } else if (menu == getString(R.string.forward)) {
                            // The same secret-room rule that blocks copying also stops forwarding.
                            // Otherwise the selected text is wrapped in ForwardText and handed to
                            // the IForwardManager service.
                            if (room != null && room.state.is_secret && !room.state.enable_forward) {
                                Toast.makeText(this@TextViewerActivity, SecurityWallReplace.replace("此群是保密群，已设置禁止转发"), Toast.LENGTH_SHORT).show()
                                return
                            }
                            ARouter.getInstance().navigation(IForwardManager::class.java).sendForward(this@TextViewerActivity, ForwardText(sequence.toString()))
                        }
                    }
                })
                .setMenuTexts(if (ServiceFactory.getInstance().options.appConfig.chat.forward) {
                    listOf(getString(R.string.forward))
                } else {
                    null
                })
                .build()

        // A tap on the background goes to the helper first, and onBackPressed runs only when that
        // expression yields null.
        findViewById<FrameLayout>(R.id.container).setOnClickListener {
            selectableTextHelper?.onBackPressed()
                    ?: onBackPressed()
        }
    }
}
