/*
 * A custom input bar view. Its init inflates the layout, binds the buttons and the text field, and
 * registers the emoticon panel with the FuncLayout. The base class tracks which panel is open
 * (currentFuncKey) and whether the soft keyboard is up; every open or close of a panel passes
 * through onFuncChange, which keeps the face button's icon in step. The two searcher panels are
 * built only on the first search and then reused. A callback given through addSearchCallback
 * reaches them whether it arrives before or after they exist.
 */
package com.syvonix.finochatmessage.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.syvonix.finochat.widget.BaseInputKeyboard
import com.syvonix.finochat.widget.InputKeyboard
import com.syvonix.finochatmessage.R
import com.syvonix.finochatmessage.keyboard.searcher.SearcherAdapter
import com.syvonix.finochatmessage.keyboard.searcher.SearcherCallback
import com.syvonix.finochatmessage.keyboard.searcher.SearcherView
import com.syvonix.finochatmessage.keyboard.searcher.SearcherWebView
import com.syvonix.finochatmessage.model.convo.NavigationRsp
import com.syvonix.finochatmessage.model.knowledge.Answer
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
 * The chat room's input bar: text or hold-to-talk, emoticons, the "+" panel and the panels the room
 * adds (bot card keyboard, quick replies), and the knowledge-base searcher when it is enabled.
 * All panels live in one FuncLayout, each under its FUNC_TYPE key.
 */
class EmoticonsKeyBoard(context: Context, attrs: AttributeSet) : BaseInputKeyboard(context, attrs) {

    companion object {
        val FUNC_TYPE_EMOTION = InputKeyboard.FUNC_TYPE_EMOTION
        val FUNC_TYPE_FUNCTION = InputKeyboard.FUNC_TYPE_FUNCTION
        /**
         * Panels are told apart only by key, so every key added to funcLayout must differ from all
         * the others.
         */
        val FUNC_TYPE_CONV_KEYBOARD = -3
        val FUNC_TYPE_QUICK_REPLY = -4
        val FUNC_TYPE_SEARCHER = -5
        val FUNC_TYPE_SEARCHER_WEB = -6

        /**
         * Whether the knowledge-base searcher button shows; the room sets it before the keyboard
         * is used.
         */
        var enableKnowledge = false
    }

    val editText: EmoticonsEditText
    val voiceSwitchButton: ImageView
    val buttonVoice: Button
    val buttonSend: Button
    val btnMultimedia: ImageView
    private val btnFace: ImageView
    private val btnKnowledge: ImageView

    private var searcherView: SearcherView? = null
    private var searcherWebView: SearcherWebView? = null
    private var searchCallback: SearcherCallback? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_emoticons_keyboard, this)
        editText = findViewById(R.id.et_chat)
        voiceSwitchButton = findViewById(R.id.btn_voice_or_text)
        buttonVoice = findViewById(R.id.btn_voice)
        buttonSend = findViewById(R.id.btn_send)
        btnMultimedia = findViewById(R.id.btn_multimedia)
        btnFace = findViewById(R.id.btn_face)
        btnKnowledge = findViewById(R.id.btn_knowledge)

        // The field is made INVISIBLE rather than GONE, so it keeps its place in the layout while
        // the hold-to-talk button shows.
        voiceSwitchButton.setOnClickListener {
            // The switch goes from text to hold-to-talk and back; talking needs no soft keyboard.
            if (buttonVoice.visibility == View.VISIBLE) {
                forceShowInput()
                EmoticonsKeyboardUtils.openSoftKeyboard(editText)
            } else {
                reset()
                editText.visibility = View.INVISIBLE
                buttonVoice.visibility = View.VISIBLE
            }
        }
        btnFace.setOnClickListener {
            // When the emoticon panel is open and the soft keyboard is down, a tap switches to the
            // soft keyboard. Any other tap brings back the text field and toggles the emoticon
            // panel. This matches the icon chosen in onFuncChange.
            if (funcLayout.currentFuncKey == FUNC_TYPE_EMOTION && !isSoftKeyboardPopped) {
                EmoticonsKeyboardUtils.openSoftKeyboard(editText)
            } else {
                forceShowInput()
                toggleFuncView(FUNC_TYPE_EMOTION)
            }
        }
        btnMultimedia.setOnClickListener {
            toggleFuncView(FUNC_TYPE_FUNCTION)
        }
        btnKnowledge.setOnClickListener {
            showSearcher()
        }
        editText.setOnBackKeyClickListener(object : EmoticonsEditText.OnBackKeyClickListener {
            override fun onBackKeyClick() {
                // Back is handled only while a panel shows: the base's pre-IME lock is set, then
                // the panels close. Otherwise the key is left alone.
                if (funcLayout.isShown) {
                    mDispatchKeyEventPreImeLock = true
                    reset()
                }
            }
        })
        initEditView()
        initEmoticonFuncView()
        funcLayout.setOnFuncChangeListener(this)
        // Both a pop and a close report the current key, so the face icon follows either change.
        funcLayout.addOnKeyBoardListener(object : FuncLayout.OnFuncKeyBoardListener {
            override fun OnFuncPop(height: Int) {
                onFuncChange(funcLayout.currentFuncKey)
            }

            override fun OnFuncClose() {
                onFuncChange(funcLayout.currentFuncKey)
            }
        })
        btnKnowledge.visibility = if (enableKnowledge) View.VISIBLE else View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initEditView() {
        editText.setOnTouchListener { _, event ->
            // Touching the field brings the soft keyboard back in place of an open panel.
            if (event.action == MotionEvent.ACTION_DOWN && !isSoftKeyboardPopped) {
                // When the field is touched while a panel is up, the base gets the default
                // keyboard height. Returning false lets the EditText still handle the touch, for
                // focus and cursor placement.
                onSoftKeyboardHeightChanged(EmoticonsKeyboardUtils.getDefKeyboardHeight(context))
            }
            false
        }
        editText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: android.text.Editable?) {
                // Send takes the place of "+" while there is text.
                val empty = s.isNullOrEmpty()
                // With "" the send button hides and "+" shows; once any character is typed they
                // swap.
                buttonSend.visibility = if (empty) View.GONE else View.VISIBLE
                btnMultimedia.visibility = if (empty) View.VISIBLE else View.GONE
                btnKnowledge.visibility = if (enableKnowledge) View.VISIBLE else View.GONE
            }
        })
    }

    private fun initEmoticonFuncView() {
        // The emoticon panel goes under FUNC_TYPE_EMOTION. The listeners below keep the pager, the
        // page indicator and the set toolbar in step: paging moves the indicator, a set change
        // selects its toolbar button, and a toolbar tap switches the pager's set.
        val emoticonFuncView = View.inflate(context, R.layout.view_func_emoticon, null)
        funcLayout.addFuncView(FUNC_TYPE_EMOTION, emoticonFuncView)
        val epv = emoticonFuncView.findViewById<EmoticonsFuncView>(R.id.view_epv)
        val eiv = emoticonFuncView.findViewById<EmoticonsIndicatorView>(R.id.view_eiv)
        val etv = emoticonFuncView.findViewById<EmoticonsToolBarView>(R.id.view_etv)
        epv.setOnIndicatorListener(object : EmoticonsFuncView.OnIndicatorListener {
            override fun playBy(preItem: Int, curItem: Int, pageSetEntity: PageSetEntity<*>) {
                eiv.playBy(preItem, curItem, pageSetEntity)
            }

            override fun playTo(position: Int, pageSetEntity: PageSetEntity<*>) {
                eiv.playTo(position, pageSetEntity)
            }

            override fun emoticonSetChanged(pageSetEntity: PageSetEntity<*>) {
                etv.setToolBtnSelect(pageSetEntity.uuid)
            }
        })
        etv.setOnToolBarItemClickListener(object : EmoticonsToolBarView.OnToolBarItemClickListener {
            override fun onToolBarItemClick(pageSetEntity: PageSetEntity<PageEntity<*>>?) {
                epv.setCurrentPageSet(pageSetEntity)
            }
        })
    }

    /**
     * Each access looks the layout up again with findViewById; no reference is cached.
     */
    override val funcLayout: FuncLayout
        get() = findViewById(R.id.ly_kvml)

    override val emotionEditText: EmoticonsEditText
        get() = editText

    override fun setAdapter(adapter: PageSetAdapter?) {
        // Each page set gets one toolbar button before the pager receives the adapter. A null
        // adapter adds no buttons and passes null to the pager.
        adapter?.pageSetEntities?.forEach {
            findViewById<EmoticonsToolBarView>(R.id.view_etv).addToolItemView(it)
        }
        findViewById<EmoticonsFuncView>(R.id.view_epv).setAdapter(adapter)
    }

    /**
     * The keyboard icon shows only while the emoticon panel is open without the soft keyboard,
     * because then the face button opens the keyboard.
     */
    override fun onFuncChange(keyCode: Int) {
        super.onFuncChange(keyCode)
        btnFace.setImageResource(
            if (funcLayout.currentFuncKey == FUNC_TYPE_EMOTION && !isSoftKeyboardPopped) R.drawable.selector_voice_keyboard
            else R.drawable.selector_emoji
        )
    }

    /**
     * Leaves hold-to-talk for the text field, e.g. when the room takes the input away.
     */
    fun forceShowInput() {
        buttonVoice.visibility = View.GONE
        editText.visibility = View.VISIBLE
    }

    fun onStop() {
        // Closing the panels when the room stops means none is left open on return.
        reset()
    }

    /**
     * The bot's navigation menu (GET fc/bot/navigation/{botId}); NavigationRsp declares no entries,
     * so the bar has nothing to add for it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun initNavigationMenu(rsp: NavigationRsp) {
    }

    /**
     * The callback is kept for searcher panels built later and also given to the ones that already
     * exist; a second call replaces it.
     */
    fun addSearchCallback(callback: SearcherCallback) {
        searchCallback = callback
        searcherView?.setCallback(callback)
        searcherWebView?.setCallback(callback)
    }

    /**
     * Opens the knowledge-base searcher for the typed text; an answer opens in the page panel,
     * which closes back to the list.
     */
    private fun showSearcher() {
        val inflater = LayoutInflater.from(context)
        // The list panel is built once and reused. The page panel is built on the first answer
        // opened, and its close listener goes back to the list.
        val searcher = searcherView ?: SearcherView(context, inflater, object : SearcherAdapter.WebListener {
            override fun open(answer: Answer) {
                val web = searcherWebView ?: SearcherWebView(inflater).also { web ->
                    searcherWebView = web
                    searchCallback?.let { web.setCallback(it) }
                    web.setCloseListener { showFuncView(FUNC_TYPE_SEARCHER) }
                    funcLayout.addFuncView(FUNC_TYPE_SEARCHER_WEB, web.view)
                }
                web.loadUrl(answer.url, answer)
                showFuncView(FUNC_TYPE_SEARCHER_WEB)
            }
        }).also {
            searcherView = it
            searchCallback?.let { callback -> it.setCallback(callback) }
            // Cancel closes every panel, not just the searcher.
            it.setCancelClickListener { reset() }
            funcLayout.addFuncView(FUNC_TYPE_SEARCHER, it.view)
        }
        // The search key is the typed text, trimmed, taken each time the searcher opens.
        searcher.setKey(editText.text.toString().trim())
        toggleFuncView(FUNC_TYPE_SEARCHER)
        // The panel's groups are set to an empty list after it is shown.
        searcher.setSearcherGroup(emptyList())
    }
}
