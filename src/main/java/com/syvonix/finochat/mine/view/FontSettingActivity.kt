/*
 * Previews chat text size while the user drags a seek bar. It shows one outgoing bubble (arrow
 * right, host colors) and two incoming ones (arrow left, guest colors). The seek bar position is
 * an index into ThemeKit.fontStyles and is kept in Preferences.fontStyle. Each user move saves the
 * index and applies that style over the activity theme. It then re-reads the bubble text size
 * attribute and sets it on all three preview text views.
 */
package com.syvonix.finochat.mine.view

import android.os.Bundle
import android.util.TypedValue
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.syvonix.finochat.mine.R
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.modules.custom.BubbleDrawable
import com.syvonix.finochat.modules.custom.BubbleShape
import com.syvonix.finochat.repository.Preferences
import com.syvonix.finochat.repository.ThemeKit
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.attrDimensionPixelSize
import com.makeramen.roundedimageview.RoundedImageView

class FontSettingActivity : BaseActivity(), SeekBar.OnSeekBarChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_font_setting)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, null)
        setTitle(R.string.finomine_font_setting)
        // With no session the avatar is requested with an empty user id.
        ImageLoaders.userAvatarLoader().loadByUserId(
            this,
            ServiceFactory.getInstance().sessionManager.currentSession?.myUserId ?: "",
            findViewById<RoundedImageView>(R.id.avatarMe)
        )

        val seekbar = findViewById<CustomSeekBar>(R.id.seekBar)
        // Restores the saved index before the listener is attached, so this initial set does not
        // reach onProgressChanged.
        seekbar.progress = Preferences.fontStyle
        seekbar.setOnSeekBarChangeListener(this@FontSettingActivity)

        BubbleShape(
            this, BubbleShape.ArrowDirection.RIGHT,
            this.attrColor(R.attr.Bubble_Host_solid_color),
            this.attrColor(R.attr.Bubble_Host_stroke_color),
        ).apply {
            findViewById<TextView>(R.id.textView).background =
                BubbleDrawable(this@FontSettingActivity, this)
        }


        BubbleShape(
            this, BubbleShape.ArrowDirection.LEFT,
            this.attrColor(R.attr.Bubble_Guest_solid_color),
            this.attrColor(R.attr.Bubble_Guest_stroke_color),
        ).apply {
            findViewById<TextView>(R.id.textView2).background =
                BubbleDrawable(this@FontSettingActivity, this)
        }


        BubbleShape(
            this, BubbleShape.ArrowDirection.LEFT,
            this.attrColor(R.attr.Bubble_Guest_solid_color),
            this.attrColor(R.attr.Bubble_Guest_stroke_color),
        ).apply {
            findViewById<TextView>(R.id.textView3).background =
                BubbleDrawable(this@FontSettingActivity, this)
        }

    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Ignores programmatic progress changes so only user drags save a preference and restyle.
        if (!fromUser) return
        Preferences.fontStyle = progress
        // force = true lets the chosen style override attributes already in the theme; progress
        // must be a valid index into fontStyles, so the seek bar range has to match that list.
        theme.applyStyle(ThemeKit.fontStyles[progress], true)
        // Read after applyStyle so it reflects the new style; the value is already in pixels,
        // hence COMPLEX_UNIT_PX below to avoid scaling it twice.
        val sp = attrDimensionPixelSize(R.attr.Bubble_textSize).toFloat()
        findViewById<TextView>(R.id.textView).setTextSize(TypedValue.COMPLEX_UNIT_PX, sp)
        findViewById<TextView>(R.id.textView2).setTextSize(TypedValue.COMPLEX_UNIT_PX, sp)
        findViewById<TextView>(R.id.textView3).setTextSize(TypedValue.COMPLEX_UNIT_PX, sp)
    }

    /**
     * Nothing happens at touch start or end because each progress change is saved as it happens.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
