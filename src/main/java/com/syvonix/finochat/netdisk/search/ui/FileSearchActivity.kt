/*
 * Hosts the netdisk file search screen, a search box above a fragment, driven by
 * FileSearchViewModel and its controller's live data. Typed text is mirrored into the view model,
 * Enter commits it as input content and loads results, and Delete reports the caret position to
 * the view model. Whenever the controller publishes search content items, the box is rebuilt with
 * filter text colored and a new load starts. Touching the box, or pressing back from results,
 * returns the controller to the search home state.
 */
package com.syvonix.finochat.netdisk.search.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import androidx.lifecycle.ViewModelProviders
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.search.viewmodel.FileSearchViewModel
import com.syvonix.finochat.utils.Utils
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.hideSoftInput
import com.syvonix.utility.utils.replaceFragment
import com.jakewharton.rxbinding2.widget.RxTextView
import kotlinx.android.synthetic.main.fc_activity_file_search.*
import org.jetbrains.anko.startActivity

class FileSearchActivity : BaseActivity() {

    private lateinit var viewModel: FileSearchViewModel

    private fun goHome() {
        // Empties the current result list in place and posts the same instance, so observers see
        // an empty list; a null value stays null.
        viewModel.controller.spaceFiles.apply {
            (value as ArrayList<SpaceFile>?)?.clear()
            postValue(value)
        }
        // These flags are set synchronously, so onBackPressed sees the home state right away.
        viewModel.controller.isEmpty.apply {
            value = false
        }
        viewModel.controller.isInSearchHome.apply {
            value = true
        }
    }

    private fun initViewModel(): Boolean {
        viewModel = obtainViewModel()

        // The provider returns the same activity-scoped instance as above; init reads the
        // launching intent, and false means the screen cannot run.
        val inited = obtainViewModel().init(intent)

        return inited
    }

    private fun observe() {
        observe(viewModel.controller.searchContentItems) { list ->
            val content = SpannableStringBuilder().apply {
                // Only non-input items add to length, and the span colors the first length
                // characters, so it lines up with filter text when those items come first; e.g. a
                // 6-char filter followed by input "cat" colors 0 to 6.
                var length = 0
                list.forEach {
                    append(it.content)
                    if (!it.isInputContent) {
                        // **只给非输入内容设置颜色
                        length += it.content.length
                    }
                }
                setSpan(
                    ForegroundColorSpan(attrColor(R.attr.TP_color_normal)),
                    0,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // Setting the text fires the textChanges subscriber, which copies it into editText and
            // clears filters if it is empty.
            edtSearch.setText(content)
            edtSearch.setSelection(content.length)
            viewModel.loadData()
        }
    }

    private fun setupFragment() {
        // Skips adding when the fragment manager already restored one, such as after recreation,
        // to avoid a duplicate fragment.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            replaceFragment(
                R.id.container,
                FileSearchFragment.newInstance()
            )
        }
    }

    @SuppressLint("CheckResult")
    private fun setupViews() {
        // textChanges also emits the current text on subscribe, so an empty box clears all filters
        // at startup; the subscription is disposed with the lifecycle.
        RxTextView.textChanges(edtSearch)
            .compose(bindToLifecycle<CharSequence>())
            .subscribe {
                viewModel.editText = edtSearch.text.toString()
                if (it.isNullOrEmpty())
                    viewModel.clearAllFilters()
            }
        edtSearch.setOnKeyListener { _, keyCode, event ->
            when {
                // Acting only on ACTION_DOWN keeps one key press from being handled twice.
                keyCode == KeyEvent.KEYCODE_ENTER -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        viewModel.setInputContent()
                        viewModel.loadData()
                    }
                }
                keyCode == KeyEvent.KEYCODE_DEL -> {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        // The caret position is read before the EditText handles the deletion,
                        // since this listener runs first.
                        viewModel.onEdtSearchDeleted(edtSearch.selectionStart)
                    }
                }
            }
            // Returning false lets the EditText still process the key, so Delete still removes a
            // character.
            false
        }
        btnCancel.setOnClickListener {
            finish()
        }
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is intercepted; other actions follow the default route of window
        // dispatch, then onTouchEvent.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            // **点击输入框以外的地方收起键盘，点击输入框则回到搜索首页
            if (Utils.isEventOutSideView(edtSearch, ev)) {
                hideSoftInput()
            } else {
                goHome()
            }
            return super.dispatchTouchEvent(ev)
        }

        if (window.superDispatchTouchEvent(ev)) {
            return true
        }
        return onTouchEvent(ev)
    }

    fun obtainViewModel(): FileSearchViewModel =
        ViewModelProviders.of(this).get(FileSearchViewModel::class.java)

    override fun onBackPressed() {
        // Back from results returns to the search home; back from the home closes the screen.
        if (viewModel.controller.isInSearchHome.value == true) {
            finish()
        } else {
            goHome()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_file_search)
        // viewModel 是必须
        if (!initViewModel()) {
            finish()
            return
        }
        setupFragment()
        setupViews()
        observe()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        // Every item is reported as handled; the toolbar home button reuses the back logic.
        return true
    }

    companion object {
        /**
         * The user id goes under EXTRA_USER_ID, in the intent that initViewModel passes to the
         * view model's init.
         */
        fun start(context: Context, userId: String) = context.startActivity<FileSearchActivity>(
            "EXTRA_USER_ID" to userId
        )
    }
}
