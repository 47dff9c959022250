/*
 * Lets the user edit the tag list of one net-disk file that arrives in the intent under "extra".
 * Chosen tags appear as label TextViews in flowLayout, ahead of a trailing EditText, and are kept
 * in mTagsMap by their text. Below them, flowLayoutAll lists every distinct tag found on
 * private-space files in the local database and highlights the ones already chosen. Tapping
 * "complete" sends the list to the server, writes it to the local database, posts a refresh event
 * and closes the screen.
 */
package com.syvonix.finochat.netdisk.detail

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.components.utils.onLoading
import com.syvonix.finochat.model.db.SpaceFileDao
import com.syvonix.finochat.model.space.SpaceFile
import com.syvonix.finochat.model.space.TagBody
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.R
import com.syvonix.finochat.netdisk.rest.netDiskApi
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.eventbus.FileTagRefreshEvent
import com.syvonix.finochat.utils.Log
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.utils.showSoftInput
import com.syvonix.utility.views.LoadingDialog
import com.trello.rxlifecycle3.kotlin.bindToLifecycle
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import io.reactivex.Observable

import kotlinx.android.synthetic.main.fc_activity_file_tags.*

import org.jetbrains.anko.dip

class FileTagsActivity : BaseActivity() {

    private lateinit var mEditText: EditText
    /**
     * Distinct tags from the database; a position in this list is also the position used by
     * tagAdapter and its selection set.
     */
    private val mAllTags: MutableList<CharSequence> = mutableListOf()
    /**
     * Maps label text to its view; the linked map keeps creation order, which becomes the order of
     * tags sent in clickComplete.
     */
    private val mTagsMap: MutableMap<String, TextView> = linkedMapOf()
    private lateinit var tagAdapter: TagAdapter<CharSequence>
    private val COLOR_THEME by lazy { attrColor(R.attr.TP_color_normal) }
    /**
     * Once flowLayout is at least 75dp tall, scrollView is capped at 75dp; removeTagView only
     * lifts the cap at 77dp or below.
     */
    private val dp75 by lazy { dip(75) }
    private val dp77 by lazy { dip(77) }
    /**
     * A single params instance is shared by every label: 5dp at the sides, 10dp on top.
     */
    private val params by lazy {
        val margin10 = dip(10)
        val margin5 = dip(5)
        LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(margin5, margin10, margin5, 0)
        }
    }
    private val data by lazy { intent.getParcelableExtra<SpaceFile>("extra") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_file_tags)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar)
        setTitle(R.string.edit_tag)
        // A tap on empty space in flowLayout un-marks a marked label if the input is empty,
        // otherwise turns the input into a label.
        flowLayout.setOnClickListener {
            val text = mEditText.text
            if (TextUtils.isEmpty(text)) {
                resetTags()
            } else {
                createLabel(text)
            }
        }
        // Runs once after the first layout and then removes itself. If the starting labels make
        // flowLayout at least 75dp tall, it caps the scroll area and scrolls to the bottom after
        // 50 ms so the input stays visible.
        flowLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                flowLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (flowLayout.measuredHeight >= dp75) {
                    scrollView.layoutParams = scrollView.layoutParams.apply { height = dp75 }
                    scrollView.postDelayed({
                        scrollView.fullScroll(View.FOCUS_DOWN)
                    }, 50)
                }
            }
        })
        // Order matters: createLabel in initData calls mEditText, and initAllTags needs mTagsMap
        // filled to compute its selection.
        initEditText()
        initData()
        initAllTags()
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
        // Every item is reported as handled, including ids matched by neither branch.
        return true
    }

    private fun clickComplete() {
        val loading = LoadingDialog(this, getString(R.string.confirming))
        // Pending input text is saved too. Example: labels "a" and "b" with " c " typed gives [a,
        // b, c]; typing "a" again still gives [a, b].
        val tags: MutableList<String> = mTagsMap.keys.toMutableList().apply {
            val text = mEditText.text.toString().trim()
            if (text.isNotEmpty() && !this.contains(text)) {
                add(text)
            }
        }
        val id = data.netdiskID
        // The database write sits in doOnComplete, so it runs before the subscriber's success
        // callback posts the event.
        netDiskApi.putTag(id, TagBody(tags)).doOnComplete {
            // Persist the new tags into the local database once the server accepted them
            DbService.daoSession.spaceFileDao.apply {
                val model = load(id)
                model.tags = tags
                update(model)
            }
        }.asyncIO().onLoading {
            if (it) loading.show() else loading.dismiss()
        }.bindToLifecycle(this).subscribe({
            FileTagRefreshEvent(id, tags).post()
            Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show()
            finish()
        }) {
            Log.e(LOG_TAG, "onOptionsItemSelected:", it)
            Toast.makeText(this, "设置失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Blank text is ignored and the rest is trimmed. Example: "  work " becomes "work"; if "work"
     * is already a label, only the input is cleared.
     */
    private fun createLabel(text: CharSequence) {
        if (text.isBlank()) return
        val tag = text.toString().trim()
        if (mTagsMap.containsKey(tag)) {
            mEditText.setText("")
            return
        }
        val textView = TextView(this)
        textView.text = tag
        textView.textSize = 14f
        textView.layoutParams = params
        textView.setTextColor(COLOR_THEME)
        textView.setBackgroundResource(R.drawable.fc_shape_file_tags_normal)
        // The view's tag holds a Boolean that is true while the label is marked for removal.
        textView.tag = false
        flowLayout.addView(textView)
        mTagsMap[tag] = textView

        // First click marks the label for removal, a second click removes it
        textView.setOnClickListener {
            // Second click: the label is removed and the suggestion selection is rebuilt, so its
            // entry in flowLayoutAll is no longer highlighted.
            if (it.tag as Boolean) {
                removeTagView(tag)
                val selected = (0 until mAllTags.size).filter { mTagsMap.containsKey(mAllTags[it]) }.toSet()
                tagAdapter.setSelectedList(selected)
            } else {
                // First click: resetTags un-marks any other label first, so at most one label
                // shows the " ×" suffix at a time.
                resetTags()
                textView.text = "${textView.text} \u00D7"
                textView.setBackgroundResource(R.drawable.fc_shape_file_tags_press)
                textView.setTextColor(COLOR_WHITE)
                it.tag = true
            }
        }
        // Moves the input to the last child, so new labels always appear before it.
        mEditText.bringToFront()
        mEditText.setText("")
        mEditText.requestLayout()
        // measuredHeight comes from the last layout pass, so it does not yet count the label just
        // added.
        if (flowLayout.measuredHeight >= dp75) {
            scrollView.fullScroll(View.FOCUS_DOWN)
            scrollView.isScrollbarFadingEnabled = false
            scrollView.layoutParams = scrollView.layoutParams.apply { height = dp75 }
        }
    }

    private fun initAllTags() {
        tagAdapter = object : TagAdapter<CharSequence>(mAllTags) {
            override fun onSelected(position: Int, view: View?) {
                val textView = view as TextView
                textView.setTextColor(COLOR_THEME)
            }

            override fun unSelected(position: Int, view: View?) {
                val textView = view as TextView
                textView.setTextColor(COLOR_D3)
            }

            override fun getView(parent: FlowLayout, position: Int, tag: CharSequence): View {
                val textView = layoutInflater.inflate(
                        R.layout.fc_item_file_tag_text, flowLayoutAll, false) as TextView
                textView.text = tag
                return textView
            }
        }
        // Selection holds the indexes of suggestions that are already labels. Example: mAllTags
        // [a, b, c] with label b gives {1}.
        val hashSet = HashSet<Int>()
        (0 until mAllTags.size).filter { mTagsMap.containsKey(mAllTags[it]) }
                .forEach { hashSet.add(it) }
        tagAdapter.setSelectedList(hashSet)
        // Tapping a suggestion toggles it: an existing label is removed, otherwise a new label is
        // created.
        flowLayoutAll.setOnTagClickListener { _, position, _ ->
            val tag = mAllTags[position]
            if (mTagsMap.isNotEmpty() && mTagsMap.containsKey(tag)) {
                removeTagView(tag.toString())
                return@setOnTagClickListener false
            }
            createLabel(tag)
            return@setOnTagClickListener true
        }
        flowLayoutAll.adapter = tagAdapter
    }

    /**
     * Labels come from the file's own tags first; a null list adds none.
     */
    private fun initData() {
        data.tag?.forEach {
            createLabel(it)
        }
        // Collect all distinct tags used by the private space files
        DbService.daoSession.spaceFileDao.queryBuilder().where(
                SpaceFileDao.Properties.SpaceType.eq("private")).build().list()
                .mapNotNull { it.tags }
                .let {
                    // Flattens the per-file lists and removes duplicates, keeping first-seen
                    // order. Example: [[a, b], [b, c]] gives a, b, c.
                    val list = mutableListOf<String>()
                    it.forEach { tags -> list.addAll(tags) }
                    list.toSet()
                }.apply { mAllTags.addAll(this) }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initEditText() {
        // Inflated with flowLayout only for its layout params; it is attached at the end of this
        // method.
        mEditText = layoutInflater.inflate(R.layout.fc_file_tags_edit_text, flowLayout, false) as EditText
        mEditText.setOnEditorActionListener { _, _, event ->
            if (KeyEvent.KEYCODE_ENTER == event?.keyCode && KeyEvent.ACTION_DOWN == event.action) {
                createLabel(mEditText.text)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        // Backspace on an empty input acts on the last label
        mEditText.setOnKeyListener { _, keyCode, event ->
            val text = mEditText.text
            // Backspace on an empty input clicks the child just before the EditText. A first press
            // marks that label and a second press removes it; childCount > 1 means at least one
            // label exists.
            if (text.isEmpty() && KeyEvent.KEYCODE_DEL == keyCode) {
                if (KeyEvent.ACTION_DOWN == event.action) {
                    if (flowLayout.childCount > 1) {
                        flowLayout.getChildAt(flowLayout.childCount - 2)?.let { view ->
                            if (view is TextView) {
                                view.performClick()
                            }
                        }
                    }
                }
            }
            return@setOnKeyListener false
        }
        // Touching the input un-marks any marked label; returning false leaves normal focus and
        // cursor handling in place.
        mEditText.setOnTouchListener { _, event ->
            if (KeyEvent.ACTION_DOWN == event.action) {
                resetTags()
            }
            return@setOnTouchListener false
        }
        flowLayout.addView(mEditText)
        showSoftInput(this, mEditText)
    }

    private fun removeTagView(tag: String) {
        // The height check uses the measurement from before this removal.
        flowLayout.removeView(mTagsMap.remove(tag))
        if (flowLayout.measuredHeight <= dp77) {
            scrollView.layoutParams = scrollView.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
            scrollView.isScrollbarFadingEnabled = true
        }
    }

    // Restores the label that is currently marked for removal to its normal look
    private fun resetTags() {
        // A marked label is restored by stripping the " ×" suffix and resetting its colors;
        // take(1) is enough because marking always resets the others first.
        Observable.fromIterable(mTagsMap.values).compose(bindToLifecycle<TextView>()).filter { it.tag == true }.take(1).subscribe {
            it.tag = false
            val text = it.text.toString()
            it.text = text.replace(" \u00D7", "")
            it.setTextColor(COLOR_THEME)
            it.setBackgroundResource(R.drawable.fc_shape_file_tags_normal)
        }
    }

    companion object {
        private const val LOG_TAG = "FileTagsActivity"
        /**
         * COLOR_WHITE colors the text of a marked label; COLOR_D3 colors unselected suggestions.
         */
        private val COLOR_WHITE = Color.parseColor("#ffffff")
        private val COLOR_D3 = Color.parseColor("#3D3D3D")
    }
}
