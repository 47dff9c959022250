package com.syvonix.finochat.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.syvonix.finochat.sdkcommon.R
import com.jakewharton.rxbinding2.widget.textChanges
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.layout_input_keyboard.view.*
import sj.keyboard.adpater.PageSetAdapter
import sj.keyboard.data.PageEntity
import sj.keyboard.data.PageSetEntity
import sj.keyboard.utils.EmoticonsKeyboardUtils
import sj.keyboard.widget.EmoticonsEditText
import sj.keyboard.widget.EmoticonsFuncView
import sj.keyboard.widget.EmoticonsIndicatorView
import sj.keyboard.widget.EmoticonsToolBarView
import sj.keyboard.widget.FuncLayout

/**
 * Chat input bar. The emoji and function panels live in one FuncLayout and are addressed by
 * FUNC_TYPE_EMOTION and FUNC_TYPE_FUNCTION.
 */
class InputKeyboard : BaseInputKeyboard {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    companion object {
        val FUNC_TYPE_EMOTION = -1
        val FUNC_TYPE_FUNCTION = -2
    }

    init {
        View.inflate(context, R.layout.layout_input_keyboard, this)
        btn_emoji.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // When the emoji panel is the current one, the button toggles between the panel
                // and the soft keyboard. Otherwise it opens the emoji panel. onFuncChange sets the
                // matching icon.
                if (funcLayout.currentFuncKey == FUNC_TYPE_EMOTION) {
                    if (isSoftKeyboardPopped()) {
                        toggleFuncView(FUNC_TYPE_EMOTION)
                    } else {
                        EmoticonsKeyboardUtils.openSoftKeyboard(et_input)
                    }
                } else {
                    toggleFuncView(FUNC_TYPE_EMOTION)
                }
            }
        })
        btn_add.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleFuncView(FUNC_TYPE_FUNCTION)
            }
        })
        et_input.setOnBackKeyClickListener(object : EmoticonsEditText.OnBackKeyClickListener {
            override fun onBackKeyClick() {
                // Back is intercepted only while a panel is shown. Otherwise the event goes on as
                // usual.
                if (funcLayout.isShown) {
                    mDispatchKeyEventPreImeLock = true //important: 标识不能让外层的键盘框架处理后续回退事件，后续的操作由当前键盘自己完成
                    this@InputKeyboard.reset()  //important：这里直接调用reset方法，隐藏表情键盘
                }
            }
        })

        initEmoticonFuncView()
        initEditView()
        initFuncView()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initEditView() {
        findViewById<EmoticonsEditText>(R.id.et_input).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Refreshes the stored keyboard height on touch. Returning false lets the EditText
                // still take focus and move the cursor.
                onSoftKeyboardHeightChanged(EmoticonsKeyboardUtils.getKeyBoardHeight(context))
                return false
            }
        })

        // Bound to the view lifecycle so the text subscription ends with the view.
        findViewById<EmoticonsEditText>(R.id.et_input).textChanges()
            .bindToLifecycle(this)
            .subscribe {
                // Send and add are never visible together. Send appears only when there is text.
                btn_send.visibility = if (it.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                btn_add.visibility = if (it.isEmpty()){
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }
    }

    private fun initEmoticonFuncView() {
        val emoticonFuncView = View.inflate(context, R.layout.view_func_emoticon, null)
        // The panel's views are looked up through this view only after addFuncView, so they must
        // be in this hierarchy by then.
        funcLayout.addFuncView(FUNC_TYPE_EMOTION, emoticonFuncView)
        val epv = findViewById<EmoticonsFuncView>(R.id.view_epv)
        val eiv = findViewById<EmoticonsIndicatorView>(R.id.view_eiv)
        val etv = findViewById<EmoticonsToolBarView>(R.id.view_etv)
        epv.setOnIndicatorListener(object : EmoticonsFuncView.OnIndicatorListener {
            override fun playBy(preItem: Int, curItem: Int, pageSetEntity: PageSetEntity<*>) {
                eiv.playBy(preItem, curItem, pageSetEntity)
            }

            override fun playTo(position: Int, pageSetEntity: PageSetEntity<*>) {
                eiv.playTo(position, pageSetEntity)
            }

            override fun emoticonSetChanged(pageSetEntity: PageSetEntity<*>) {
                // Swiping to another set updates the toolbar selection, and a toolbar click moves
                // the pager, which keeps both in sync.
                etv.setToolBtnSelect(pageSetEntity.uuid)
            }
        })

        etv.setOnToolBarItemClickListener(object : EmoticonsToolBarView.OnToolBarItemClickListener {
            override fun onToolBarItemClick(pageSetEntity: PageSetEntity<PageEntity<*>>?) {
                epv.setCurrentPageSet(pageSetEntity)
            }
        })
    }

    private fun initFuncView() {
        funcLayout.setOnFuncChangeListener(this)
        funcLayout.addOnKeyBoardListener(object : FuncLayout.OnFuncKeyBoardListener {
            // Both closing and popping re-run onFuncChange so the emoji button icon follows the
            // panel state.
            override fun OnFuncClose() {
                onFuncChange(funcLayout.currentFuncKey)
            }

            override fun OnFuncPop(height: Int) {
                onFuncChange(funcLayout.currentFuncKey)
            }
        })
    }

    fun getBtnSend(): Button {
        return btn_send
    }

    override val funcLayout: FuncLayout
        get() = findViewById(R.id.funcLayout)

    override val emotionEditText: EmoticonsEditText
        get() = findViewById(R.id.et_input)

    override fun onFuncChange(key: Int) {
        super.onFuncChange(key)
        // The keyboard icon appears only while the emoji panel is current and the soft keyboard is
        // down, which is exactly when a tap opens the keyboard.
        if (funcLayout.currentFuncKey == FUNC_TYPE_EMOTION) {
            if (isSoftKeyboardPopped()) {
                btn_emoji.setImageResource(R.drawable.selector_emoji)
            } else {
                btn_emoji.setImageResource(R.drawable.selector_voice_keyboard)
            }
        } else {
            btn_emoji.setImageResource(R.drawable.selector_emoji)
        }
    }

    override open fun setAdapter(adapter: PageSetAdapter?) {
        val pageSetEntities = adapter?.pageSetEntities
        // A null adapter adds no toolbar items, but it is still passed to the pager.
        if (pageSetEntities != null) {
            for (pageSetEntity in pageSetEntities) {
                findViewById<EmoticonsToolBarView>(R.id.view_etv).addToolItemView(pageSetEntity)
            }
        }

        findViewById<EmoticonsFuncView>(R.id.view_epv).setAdapter(adapter)
    }

}
