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
import sj.keyboard.widget.b

abstract class BaseInputKeyboard(context: Context, attrs: AttributeSet) : b(context, attrs), FuncLayout.a {

    var onFuncChangeListener: FuncLayout.a? = null

    protected var mDispatchKeyEventPreImeLock: Boolean = false

    abstract val funcLayout: FuncLayout

    abstract val emotionEditText: EmoticonsEditText

    abstract fun setAdapter(adapter: q.a.a.b?)

    fun addFuncView(view: View) {
        funcLayout.a(InputKeyboard.FUNC_TYPE_FUNCTION, view)
    }

    fun reset() {
        q.a.e.a.a(this)
        funcLayout.a()
    }


    fun showFuncView(type: Int) {
        funcLayout.a(type)
    }

    fun addFuncView(intType: Int, view: View) {
        funcLayout.a(intType, view)
    }

    fun toggleFuncView(intType: Int) {
        // Pushes the height to funcLayout before toggling, so the panel opens at the keyboard's
        // height.
        onSoftKeyboardHeightChanged(q.a.e.a.b(context))
        funcLayout.a(intType, isSoftKeyboardPopped, emotionEditText)
    }

    fun toggleFuncViewHeight(intType: Int, height: Int) {
        onSoftKeyboardHeightChanged(height)
        funcLayout.a(intType, isSoftKeyboardPopped, emotionEditText)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // A set lock swallows exactly one back press and clears itself, so the next back press
            // gets the normal handling.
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
        // Requires an Activity context; the cast throws ClassCastException for any other context.
        if (q.a.e.a.a(context as Activity)) {
            return
        }
        super.requestChildFocus(child, focused)
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return if (q.a.e.a.a(context as Activity)) {
            false
        } else super.requestFocus(direction, previouslyFocusedRect)
    }

    override fun onFuncChange(keyCode: Int) {
        onFuncChangeListener?.onFuncChange(keyCode)
    }

    override fun onSoftKeyboardHeightChanged(height: Int) {
        funcLayout.b(height)
    }

    override fun onSoftKeyboardPopped(height: Int) {
        super.onSoftKeyboardPopped(height)
        // Listeners get Int.MIN_VALUE when the soft keyboard pops, not a function key.
        onFuncChange(Int.MIN_VALUE)
        funcLayout.b(height)
        funcLayout.setVisibility(true)
    }

    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()
        // When the keyboard closes, listeners get the current function key; otherwise everything
        // is reset.
        if (!funcLayout.b()) {
            onFuncChange(funcLayout.currentFuncKey)
        } else {
            reset()
        }
    }

    override fun onVirtualNavBarPopped(navBarHeight: Int) {
        super.onVirtualNavBarPopped(navBarHeight)
        val actionBarHeight = statusBarHeight
        Log.i("emotionsKeyboard", "onVirtualNavBarPopped mStatusBarHeight : $actionBarHeight")
        // Parent max height with the nav bar shown, e.g. 1920 - 72 - 126 = 1722 px for screen,
        // status bar and nav bar.
        updateMaxParentHeight(mScreenHeight - actionBarHeight - virtualNavBarHeight)
        requestLayout()
    }

    override fun onVirtualNavBarClosed() {
        super.onVirtualNavBarClosed()
        val actionBarHeight = statusBarHeight
        Log.i("emotionsKeyboard", "onVirtualNavBarClosed mStatusBarHeight : $actionBarHeight")
        // With the nav bar gone only the status bar is subtracted, e.g. 1920 - 72 = 1848 px.
        updateMaxParentHeight(mScreenHeight - actionBarHeight)
        requestLayout()
    }
}
