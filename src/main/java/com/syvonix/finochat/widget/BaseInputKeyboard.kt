/*
 * Base for an input bar that pairs the soft keyboard with a panel of function views held in
 * funcLayout, whose height follows the measured keyboard height. Subclasses supply the panel, the
 * edit text and the emoticon adapter. This class opens, toggles and hides panels, and reacts to
 * the keyboard and navigation bar events reported by AutoHeightLayout. Panel changes are passed on
 * to onFuncChangeListener.
 */
package com.syvonix.finochat.widget

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.View
import sj.keyboard.widget.EmoticonsEditText
import sj.keyboard.widget.FuncLayout
import sj.keyboard.widget.AutoHeightLayout

abstract class BaseInputKeyboard(context: Context, attrs: AttributeSet) : AutoHeightLayout(context, attrs), FuncLayout.OnFuncChangeListener {

    var onFuncChangeListener: FuncLayout.OnFuncChangeListener? = null

    /**
     * When a subclass sets this, the next back key is consumed and the flag is cleared, instead of
     * the panel being closed.
     */
    protected var mDispatchKeyEventPreImeLock: Boolean = false

    abstract val funcLayout: FuncLayout

    abstract val emotionEditText: EmoticonsEditText

    abstract fun setAdapter(adapter: sj.keyboard.adpater.PageSetAdapter?)

    fun addFuncView(view: View) {
        funcLayout.addFuncView(InputKeyboard.FUNC_TYPE_FUNCTION, view)
    }

    /**
     * Closes the soft keyboard and hides every function panel; used by back handling and when the
     * keyboard closes with no panel to show.
     */
    fun reset() {
        sj.keyboard.utils.EmoticonsKeyboardUtils.closeSoftKeyboard(this)
        funcLayout.hideAllFuncView()
    }


    fun showFuncView(type: Int) {
        funcLayout.showFuncView(type)
    }

    fun addFuncView(intType: Int, view: View) {
        funcLayout.addFuncView(intType, view)
    }

    fun toggleFuncView(intType: Int) {
        // Sizes the panel to the default keyboard height before toggling, so a panel opened before
        // any keyboard has appeared still gets a height.
        onSoftKeyboardHeightChanged(sj.keyboard.utils.EmoticonsKeyboardUtils.getDefKeyboardHeight(context))
        funcLayout.toggleFuncView(intType, isSoftKeyboardPopped, emotionEditText)
    }

    fun toggleFuncViewHeight(intType: Int, height: Int) {
        onSoftKeyboardHeightChanged(height)
        funcLayout.toggleFuncView(intType, isSoftKeyboardPopped, emotionEditText)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDispatchKeyEventPreImeLock) {
                mDispatchKeyEventPreImeLock = false
                return true
            } else if (funcLayout.isShown) {
                reset()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun requestChildFocus(child: View, focused: View) {
        // In a full-screen activity focus requests are ignored; the context must be an Activity or
        // this cast throws.
        if (sj.keyboard.utils.EmoticonsKeyboardUtils.isFullScreen(context as Activity)) {
            return
        }
        super.requestChildFocus(child, focused)
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return if (sj.keyboard.utils.EmoticonsKeyboardUtils.isFullScreen(context as Activity)) {
            false
        } else super.requestFocus(direction, previouslyFocusedRect)
    }

    override fun onFuncChange(keyCode: Int) {
        onFuncChangeListener?.onFuncChange(keyCode)
    }

    override fun onSoftKeyboardHeightChanged(height: Int) {
        funcLayout.updateHeight(height)
    }

    override fun onSoftKeyboardPopped(height: Int) {
        super.onSoftKeyboardPopped(height)
        // Int.MIN_VALUE is reported instead of a panel key while the soft keyboard is up.
        onFuncChange(Int.MIN_VALUE)
        funcLayout.updateHeight(height)
        funcLayout.setVisibility(true)
    }

    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()
        // If a panel is to replace the keyboard, its key is reported; otherwise everything is
        // closed.
        if (!funcLayout.isOnlyShowSoftKeyboard()) {
            onFuncChange(funcLayout.currentFuncKey)
        } else {
            reset()
        }
    }

    override fun onVirtualNavBarPopped(navBarHeight: Int) {
        super.onVirtualNavBarPopped(navBarHeight)
        val actionBarHeight = statusBarHeight
        Log.i("emotionsKeyboard", "onVirtualNavBarPopped mStatusBarHeight : $actionBarHeight")
        // Caps the parent height at screen height minus the status bar and navigation bar, e.g.
        // 2340 - 80 - 130 = 2130 px.
        updateMaxParentHeight(mScreenHeight - actionBarHeight - virtualNavBarHeight)
        requestLayout()
    }

    override fun onVirtualNavBarClosed() {
        super.onVirtualNavBarClosed()
        val actionBarHeight = statusBarHeight
        Log.i("emotionsKeyboard", "onVirtualNavBarClosed mStatusBarHeight : $actionBarHeight")
        updateMaxParentHeight(mScreenHeight - actionBarHeight)
        requestLayout()
    }
}
