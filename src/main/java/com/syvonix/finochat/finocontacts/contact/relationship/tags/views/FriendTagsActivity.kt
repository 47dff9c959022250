/*
 * A screen for editing the tags set on one contact, who is identified by an id passed in the
 * launch intent. On start it loads that contact's tags as removable labels in one flow layout,
 * then loads the full list of the user's tags into a second, selectable flow layout, and
 * highlights the entries already applied. Tags can be added by typing into an input box kept at
 * the end of the label row, by picking a search suggestion, or by tapping an entry in the full
 * list. The label set lives in a map from tag text to label view. On completion the map's keys,
 * plus any text still typed in the box, are sent to the server, and the list is returned as the
 * activity result.
 */
package com.syvonix.finochat.finocontacts.contact.relationship.tags.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.finochat.components.text.getMatchedString
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.onLoading
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.relationship.tags.adapter.OnResultClickListener
import com.syvonix.finochat.finocontacts.contact.relationship.tags.adapter.TagsSearchAdapter
import com.syvonix.finochat.finocontacts.contact.rest.getContactsApi
import com.syvonix.finochat.model.tags.FriendTags
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.showSoftInput
import com.syvonix.utility.views.LoadingDialog
import com.syvonix.utility.views.MaxHeightScrollView
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

import java.util.concurrent.TimeUnit

import com.trello.rxlifecycle3.android.ActivityEvent
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.trello.rxlifecycle3.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat
import org.gallarel.androidsdk.util.Log

class FriendTagsActivity : BaseActivity(), OnResultClickListener {

    companion object {
        const val EXTRA_NEW_TAGS_LIST = "EXTRA_NEW_TAGS_LIST"
        private const val EXTRA_USER_ID = "EXTRA_USER_ID"
        private val COLOR_WHITE = Color.parseColor("#ffffff")
        private val COLOR_3D = Color.parseColor("#3D3D3D")
        private const val LOG_TAG = "FriendTagsActivity"

        /**
         * Does nothing when the activity is null; the caller receives the saved tag list under
         * EXTRA_NEW_TAGS_LIST in its activity result.
         */
        fun start(activity: Activity?, toFcid: String, requestCode: Int) {
            activity ?: return
            val intent = Intent(activity, FriendTagsActivity::class.java)
            intent.putExtra(EXTRA_USER_ID, toFcid)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Theme colour read in onCreate; the full-list adapter uses it for selected entries and
     * resetTags uses it for unpressed labels.
     */
    private var colorTheme = 0
    private val toFcid by lazy(LazyThreadSafetyMode.NONE) { intent.getStringExtra(EXTRA_USER_ID) }
    /**
     * Each key is the trimmed tag text and each value is its label view in the top flow layout.
     * createLabel uses the keys to reject duplicates, and clickComplete saves exactly these keys.
     */
    private val mTagsMap = hashMapOf<String, TextView>()
    /**
     * Filled once by initUsedTags and backs both the selectable tag list and the search filter.
     */
    private val mAllTags = arrayListOf<CharSequence>()
    lateinit var mEditText: EditText
    private val mSearchAdapter by lazy(LazyThreadSafetyMode.NONE) { TagsSearchAdapter(this) }
    /**
     * Set by any add or remove, and read by clickComplete and onBackPressed to decide whether
     * there is anything to save.
     */
    private var mModified = false
    private lateinit var tagAdapter: TagAdapter<CharSequence>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_friend_tags)
        findViewById<Toolbar>(R.id.toolbar).let { initToolBar(it) }
        // Read after setContentView, and before any label or list entry can be drawn in that
        // colour.
        colorTheme = attrColor(R.attr.TP_color_normal)
        initSearchView()
        initEditText()
        // initAllTags must run before initFriendTags, because each label that initFriendTags
        // creates calls highlightTags, which uses the lateinit tagAdapter.
        initAllTags()
        initFriendTags()

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.complete -> clickComplete()
        }
        return true
    }

    private fun initSearchView() {
        findViewById<RecyclerView>(R.id.searchResult).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = mSearchAdapter
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initEditText() {
        // Inflated without being attached; scrollDown(requestFocus = true) adds it to the flow
        // layout once the friend's tags have loaded.
        mEditText = layoutInflater.inflate(
            R.layout.fc_item_friend_tag_add_new,
            findViewById(R.id.flowLayout),
            false
        ) as EditText
        mEditText.setOnEditorActionListener { _, actionId, _ ->
            if (EditorInfo.IME_ACTION_DONE == actionId) {
                val content = mEditText.text
                createLabel(content)
                // resetEditText calls bringToFront, which moves the input box back to the last
                // child after the new label has been appended behind it.
                resetEditText()
                scrollDown(200)
                mModified = true
                true
            } else {
                false
            }
        }
        // Backspace on an empty input selects (or removes, if already selected) the last tag
        mEditText.setOnKeyListener { _, keyCode, event ->
            val content = mEditText.text
            if (content.isEmpty() && keyCode == KeyEvent.KEYCODE_DEL) {
                // The label before the input is at childCount - 2 only because resetEditText keeps
                // the input as the last child. A count of 1 means only the input is present, so
                // there is nothing to select.
                if (event?.action == MotionEvent.ACTION_DOWN &&
                    findViewById<FlowLayout>(R.id.flowLayout).childCount > 1
                ) {
                    val preView: View = findViewById<FlowLayout>(R.id.flowLayout).getChildAt(
                        findViewById<FlowLayout>(R.id.flowLayout).childCount - 2
                    )
                    if (preView is TextView) {
                        preView.performClick()
                    }
                }
            }
            false
        }
        mEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Any edit cancels a label that is pending removal.
                resetTags()
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each text change starts its own one-item stream, delayed 150 ms on the main
                // thread. An empty result hides the suggestions, and any other text runs
                // filterData.
                Observable.just(s)
                    .debounce(150, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .bindUntilEvent(this@FriendTagsActivity, ActivityEvent.DESTROY)
                    .subscribe {
                        if (it!!.isEmpty()) {
                            findViewById<LinearLayout>(R.id.searchContainer).visibility = View.GONE
                        } else {
                            filterData(it)
                        }
                    }
            }
        })

        mEditText.setOnTouchListener { _, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                resetTags()
            }
            false
        }
    }

    private fun initAllTags() {
        tagAdapter = object : TagAdapter<CharSequence>(mAllTags) {

            // Selected entries in the full list take the theme colour and unselected ones the dark
            // grey, so the selection set by highlightTags shows which tags are already applied.
            override fun onSelected(position: Int, view: View?) {
                (view as TextView).let {
                    it.setTextColor(colorTheme)
                }
            }

            override fun unSelected(position: Int, view: View?) {
                (view as TextView).let {
                    it.setTextColor(COLOR_3D)
                }
            }

            override fun getView(parent: FlowLayout, position: Int, t: CharSequence): View {
                return layoutInflater.inflate(
                    R.layout.fc_item_friend_tag_existed_text,
                    findViewById(R.id.flowLayoutAll),
                    false
                ).apply {
                    (this as TextView).text = t
                }
            }
        }

        findViewById<TagFlowLayout>(R.id.flowLayoutAll).setOnTagClickListener { _, position, _ ->
            val tag = mAllTags[position]
            // Tapping a tag that is already a label removes that label. Otherwise a label is
            // created, exactly as if the tag had been typed.
            if (mTagsMap.isNotEmpty() && mTagsMap.containsKey(tag.toString())) {
                removeTagView(tag.toString())
                false
            } else {
                createLabel(tag)
                resetEditText()
                mModified = true
                scrollDown(200)
                true
            }
        }
        findViewById<TagFlowLayout>(R.id.flowLayoutAll).adapter = tagAdapter
    }

    private fun initFriendTags() {
        // The full tag list loads only once the friend's tags have completed or failed. Each
        // createLabel call also re-runs highlightTags, so highlighting ends up right even if labels
        // arrive after that list.
        getContactsApi().getTagsFromFriend(toFcid)
            .bindToLifecycle(this)
            .doOnTerminate { initUsedTags() }
            .flatMap { Observable.fromIterable(it) }
            .filter { it.isNotBlank() }
            .asyncIO()
            .subscribe({
                // Arrives on the main thread after asyncIO. Each tag is added at index 0, ahead of
                // the input box.
                createLabel(it, true)
            }, {
                Log.e(LOG_TAG, "initFriendTags", it)
                scrollDown(requestFocus = true)
            }, {
                // The input box is added to the flow layout when the friend's tags finish
                // loading, here or in the error handler above.
                scrollDown(requestFocus = true)
            })
    }

    private fun initUsedTags() {
        getContactsApi().getAllCustTags()
            .bindToLifecycle(this)
            .asyncIO()
            .subscribe({
                // An empty list shows the hint instead of the tag flow layout. Once loading
                // completes, highlightTags marks the tags the friend already has.
                if (it.isEmpty()) {
                    findViewById<TextView>(R.id.noTagHint).visibility = View.VISIBLE
                    findViewById<TagFlowLayout>(R.id.flowLayoutAll).visibility = View.GONE
                    tagAdapter.notifyDataChanged()
                } else {
                    findViewById<TextView>(R.id.noTagHint).visibility = View.GONE
                    findViewById<TagFlowLayout>(R.id.flowLayoutAll).visibility = View.VISIBLE
                    mAllTags.addAll(it)
                    tagAdapter.notifyDataChanged()
                }
            }, { Log.e(LOG_TAG, "initData()", it) }, ::highlightTags)
    }

    private fun resetEditText() {
        mEditText.setText("")
        mEditText.bringToFront()
    }

    private fun createLabel(tag: CharSequence, insertAtStart: Boolean = false) {
        // Blank input is ignored. A tag that is already present only clears the input box, so
        // typing "work" twice leaves a single label.
        if (tag.isBlank()) {
            return
        }
        val tagString = tag.toString().trim()
        if (mTagsMap.containsKey(tagString)) {
            mEditText.setText("")
            return
        }
        // Tags already set on the friend go before the input box, new ones at the end
        val labelPosition =
            if (insertAtStart) 0 else -1

        val labelView = layoutInflater.inflate(
            R.layout.finocontontacts_item_tags_create_label,
            findViewById(R.id.flowLayout),
            false
        ) as TextView
        labelView.text = tagString
        // The view's tag holds the pressed flag: false means shown normally, and true means marked
        // for removal with a trailing " ×".
        labelView.tag = false
        findViewById<FlowLayout>(R.id.flowLayout).addView(labelView, labelPosition)
        mTagsMap[tagString] = labelView
        highlightTags()

        // First click marks the label for removal, second click removes it
        labelView.setOnClickListener {
            val isPress = it.tag as Boolean
            if (isPress) {
                removeTagView(tagString)
                // After a removal, the full-list selection is rebuilt from the remaining map keys,
                // so the removed tag is no longer highlighted.
                val set = arrayListOf<Int>()
                for (i in 0 until mAllTags.size) {
                    if (mTagsMap.containsKey(mAllTags[i].toString())) {
                        set.add(i)
                    }
                }
                tagAdapter.setSelectedList(set.toSet())
            } else {
                // Unmarks any other pressed label first, so at most one label is marked at a time.
                resetTags()
                labelView.text = "${labelView.text} \u00d7"
                labelView.setBackgroundResource(R.drawable.fc_shape_file_tags_press)
                labelView.setTextColor(COLOR_WHITE)
                it.tag = true
            }
        }
    }

    private fun removeTagView(tag: String) {
        mModified = true
        findViewById<FlowLayout>(R.id.flowLayout).let {
            // The map entry and the view are removed together, which keeps the saved key set
            // matching the visible labels.
            val labelView = mTagsMap.remove(tag)
            it.removeView(labelView)
        }
    }

    internal fun resetTags() {
        // Because a label is only marked after resetTags has run, at most one label can be
        // pressed; take(1) restores just that one, removing its " ×" suffix and its pressed
        // styling.
        Observable.fromIterable(mTagsMap.values).compose(bindToLifecycle())
            .filter {
                it.tag == true
            }
            .take(1)
            .subscribe {
                it.tag = false
                it.text = it.text.toString().replace(" \u00d7", "")
                it.setTextColor(colorTheme)
                it.setBackgroundResource(R.drawable.fc_shape_file_tags_normal)
            }
    }

    private fun highlightTags() {
        // Collects the indexes in mAllTags whose text is a current label. For example, with all
        // tags [a, b, c] and labels {c, a}, the selected set is {0, 2}.
        val set = arrayListOf<Int>()
        for (i in 0 until mAllTags.size) {
            if (mTagsMap.containsKey(mAllTags[i].toString())) {
                set.add(i)
            }
        }
        tagAdapter.setSelectedList(set.toSet())
    }

    private fun scrollDown(delay: Long = 500, requestFocus: Boolean = false) {
        // Posted with a delay so the scroll happens after layout has placed the new children.
        findViewById<MaxHeightScrollView>(R.id.scrollView).postDelayed({
            findViewById<MaxHeightScrollView>(R.id.scrollView).fullScroll(View.FOCUS_DOWN)
            if (requestFocus) {
                // Only the two loading callbacks in initFriendTags pass requestFocus = true; this
                // is where the input box is attached. The keyboard is shown a further 200 ms
                // later, after focus has moved.
                findViewById<FlowLayout>(R.id.flowLayout).addView(mEditText)
                mEditText.requestFocus()
                findViewById<MaxHeightScrollView>(R.id.scrollView).postDelayed({
                    showSoftInput(mEditText)
                }, 200)
            }
        }, delay)
    }

    internal fun filterData(input: CharSequence) {
        // A tag matches if it contains the input, or if getMatchedString returns non-blank text
        // for it. Tags that are already labels are left out. With no matches the suggestion panel
        // is hidden.
        Observable.fromIterable(mAllTags)
            .bindToLifecycle(this)
            .filter { it.contains(input) || getMatchedString(it.toString(), input.toString())?.isNotBlank() == true }
            .filter { !mTagsMap.containsKey(it.toString()) }
            .toList()
            .asyncIO()
            .subscribe({
                if (it.isEmpty()) {
                    findViewById<LinearLayout>(R.id.searchContainer).visibility = View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.searchContainer).visibility = View.VISIBLE
                    mSearchAdapter.refreshData(it, input.toString())
                }
            }, {
                Log.e(LOG_TAG, "filterData: $input", it)
            })
    }

    internal fun clickComplete() {
        // Text still typed in the box is saved as an extra tag unless it is empty or duplicates an
        // existing label, and it counts as a modification.
        val newTag = mEditText.text.toString().trim()
        val newTagsList = ArrayList(mTagsMap.keys)
        if (newTag.isNotEmpty() && (!newTagsList.contains(newTag))) {
            newTagsList.add(newTag)
            mEditText.setText("")
            mModified = true
        }

        // With nothing changed, the screen closes without a network call.
        if (!mModified) {
            finish()
            Toast.makeText(this, "标签没有修改", Toast.LENGTH_SHORT).show()
            return
        }


        val loadingDialog = LoadingDialog(
            this@FriendTagsActivity,
            getString(R.string.confirming)
        )
        // The request runs with a loading dialog shown while it is in flight. Only a 200 response
        // sets RESULT_OK with the new list and closes the screen; any other code or error shows a
        // toast and keeps the screen open.
        getContactsApi().setTagsToFriend(FriendTags(newTagsList), toFcid)
            .bindToLifecycle(this)
            .asyncIO()
            .onLoading {
                if (it) loadingDialog.show() else loadingDialog.dismiss()
            }
            .subscribe({
                when (it.code()) {
                    200 -> {
                        val data = Intent().putStringArrayListExtra(
                            EXTRA_NEW_TAGS_LIST, newTagsList
                        )
                        setResult(RESULT_OK, data)
                        finish()
                        Toast.makeText(this, "标签更新成功", Toast.LENGTH_SHORT).show()
                    }
                    400 -> Toast.makeText(this, "标签更新失败：400", Toast.LENGTH_SHORT).show()
                    else -> Toast.makeText(
                        this,
                        "更新失败，未知错误：" + it.code(),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }, {
                Log.e(LOG_TAG, "clickComplete", it)
                Toast.makeText(this, "更新失败，请检查网络", Toast.LENGTH_SHORT).show()
            })
    }

    override fun onBackPressed() {
        // Typed text that is not yet a label also counts as unsaved. Confirming saves through
        // clickComplete, and cancelling discards the changes.
        if (mModified || mEditText.text.isNotBlank()) {
            alert(Appcompat, "是否保存修改？") {
                positiveButton(R.string.confirm) { clickComplete() }
                negativeButton(R.string.cancel) { finish() }
            }.show()
        } else {
            finish()
        }
    }

    /**
     * Called by the search adapter when a suggestion is chosen; it hides the suggestion list and
     * adds the chosen tag as a new label.
     */
    override fun onChoose(content: CharSequence) {
        mModified = true
        findViewById<LinearLayout>(R.id.searchContainer).visibility = View.GONE
        createLabel(content)
        resetEditText()
    }
}
