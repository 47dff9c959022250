/*
 * Screen for creating a tag, or editing an existing one, together with its member contacts.
 * Callers start it through startCreateForResult or startEditForResult, and the mode extra decides
 * the toolbar title and whether the complete menu item runs createTag or editOldTag. Loading from
 * the intent, returning from the contact selector and removing a row all pass the member list to
 * onLoadComplete, which keeps it in mWrapper, refreshes the sidebar letters, sorts it and hands it
 * to the adapter. On a 2xx response the screen posts RefreshTagsManagerViews, sets RESULT_OK and
 * finishes; edit mode also returns the old name, the new name and the members.
 */
package com.syvonix.finochat.finocontacts.contact.tags.manager.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.views.SelectorActivity
import com.syvonix.finochat.finocontacts.contact.rest.contactsApi
import com.syvonix.finochat.finocontacts.contact.tags.manager.adapter.TagsManagerAdapter
import com.syvonix.finochat.finocontacts.contact.tags.manager.model.FriendWrapper
import com.syvonix.finochat.finocontacts.contact.tags.manager.model.TagsManagerViewHolder
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.model.RefreshTagsManagerViews
import com.syvonix.finochat.model.tags.BaseTag
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.repository.statistics.StatisticsManager
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log
import com.syvonix.finochat.widget.SideBar
import com.syvonix.utility.views.ClearableEditText
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.finocontacts_activity_tag_manager.*

class TagManagerActivity : BaseActivity(), TagsManagerViewHolder.OnItemRemoveListener {

    // Read only on MODE_EDIT paths, and startEditForResult always puts EXTRA_TAG_NAME for that
    // mode; create mode is started without this extra.
    private val mTagName: String by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(EXTRA_TAG_NAME).trim()
    }
    // Set from EXTRA_MODE in onCreate, which gives 0 when the extra is missing; any value other
    // than MODE_CREATE or MODE_EDIT makes the complete item do nothing.
    private var mMode: Int = -1
    // Set by onActivityResult and onRemove; editOldTag skips the request only when this is false
    // and the name is unchanged.
    private var mListChanged: Boolean = false // 用于判断用户是否修改过列表
    private val mAdapter: TagsManagerAdapter by lazy(LazyThreadSafetyMode.NONE) {
        TagsManagerAdapter(this)
    }

    // Replaced by each call to onLoadComplete and shrunk in place by onRemove; it is the source of
    // the ids sent to the server and of the preselection passed to the selector.
    @Suppress("PrivatePropertyName")
    private var mWrapper = ArrayList<FriendWrapper>()


    /**
     * 监听右侧边栏触摸事件
     */
    private fun addListener() {
        sidebar.setOnTouchingLetterChangedListener {
            // Uses the character code of the first character, e.g. "B" gives 66; the view scrolls
            // only when the adapter returns a non-negative position.
            val position = mAdapter.getPositionForASCII(it[0].toInt()) // it:首字母
            if (position > -1) {
                val mLayoutManager = roomMembers.layoutManager as LinearLayoutManager
                // An offset of 0 puts the matching row at the top of the list.
                mLayoutManager.scrollToPositionWithOffset(position, 0)
            }
        }
    }

    private fun createTag() {
        // The local name is not yet in scope inside its own initializer, so tagName.text still
        // reads the EditText; below this line tagName is the trimmed string.
        val tagName = tagName.text.toString().trim()
        // Checks run in order, name first and then members; a failed check shows a toast and sends
        // nothing.
        if (tagName.isEmpty()) {
            Toast.makeText(this, "请输入标签名", Toast.LENGTH_SHORT).show()
        } else if (mWrapper.isEmpty()) {
            Toast.makeText(this, "请选择标签成员", Toast.LENGTH_SHORT).show()
        } else {
            // Null ids are dropped, so three members with one null id send two ids.
            val contacts = mWrapper.map {
                it.tagUser.toFcid
            }.filterNotNull().toList()

            // Create passes the name as the third argument with an empty fourth; editOldTag passes
            // the old name third and the new name fourth. The !! throws if there is no current
            // session.
            val baseTag = BaseTag(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, contacts, tagName, "")
            // The request runs on the io scheduler; the callbacks run on the main thread because
            // they show toasts and call finish.
            contactsApi.createTag(baseTag).bindToLifecycle(this)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Specific codes are matched before the 2xx range, e.g. 201 takes the
                        // success branch, while 404 is not listed here and falls to else, which
                        // shows the code.
                        when (it.code()) {
                            400 -> { // 检测到错误请求
                                Toast.makeText(this, "错误请求", Toast.LENGTH_LONG).show()
                            }
                            403 -> { // 已有相同名称标签
                                Toast.makeText(this, "已有相同名称标签", Toast.LENGTH_LONG).show()
                            }
                            500 -> { // 服务器内部异常
                                Toast.makeText(this, "服务器内部异常", Toast.LENGTH_LONG).show()
                            }
                            in 200..299 -> {
                                RxBus.post(RefreshTagsManagerViews())
                                Toast.makeText(this, "创建成功", Toast.LENGTH_SHORT).show()
                                // The result is set before finish so that the caller receives
                                // RESULT_OK.
                                setResult(RESULT_OK)
                                finish()
                                // finish only schedules the close, so this event is still logged
                                // after it.
                                StatisticsManager.onEvent("done",
                                        "work_contracts_labal",
                                        "id" to baseTag.tag)
                            }
                            else -> {
                                Toast.makeText(this, "未知状态码${it.code()}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }, {
                        // Reached when the observable signals an error instead of emitting a
                        // response.
                        Toast.makeText(this, "创建失败", Toast.LENGTH_SHORT).show()
                    })

        }
    }

    private fun editOldTag() {
        val newTagName = tagName.text.toString().trim()
        if (newTagName.isEmpty()) {
            Toast.makeText(this, "标签名称不能为空", Toast.LENGTH_SHORT).show()
        } else if (newTagName == mTagName && !mListChanged) {
            Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show()
            finish()
        } else {
            val contacts = mWrapper.map {
                it.tagUser.toFcid
            }.filterNotNull().toList()

            val baseTag = BaseTag(ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId, contacts, mTagName, newTagName)
            contactsApi.editTag(baseTag).bindToLifecycle(this)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        when (it.code()) {
                            400 -> { // 检测到错误请求
                                Toast.makeText(this, "错误请求", Toast.LENGTH_LONG).show()
                            }
                            500 -> { // 服务器内部异常
                                Toast.makeText(this, "服务器内部异常", Toast.LENGTH_LONG).show()
                            }
                            403 -> { // 已有相同名称标签
                                Toast.makeText(this, "已有相同名称标签", Toast.LENGTH_LONG).show()
                            }
                            // Only the edit request handles 404.
                            404 -> { // 旧标签不存在
                                Toast.makeText(this, "不存在此旧标签", Toast.LENGTH_LONG).show()
                            }
                            in 200..299 -> {
                                RxBus.post(RefreshTagsManagerViews())
                                // Built from every member, including any whose toFcid is null,
                                // unlike the id list sent to the server.
                                val newTagUserList = ArrayList<TagUser>()
                                for (element in mWrapper) {
                                    newTagUserList.add(element.tagUser)
                                }
                                Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show()
                                // The keys are public constants so that the caller can read these
                                // extras in its own onActivityResult.
                                setResult(RESULT_OK,
                                        Intent().putExtra(EXTRA_OLD_TAG_NAME, mTagName) // 原始的名字
                                                .putExtra(EXTRA_NEW_TAG_NAME, newTagName) // 新的名字
                                                .putParcelableArrayListExtra(EXTRA_NEW_USER_LIST, newTagUserList)) // 用户列表
                                finish()
                            }
                            else -> {
                                Toast.makeText(this, "未知状态码${it.code()}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }, {
                        Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show()
                    })
        }
    }

    /**
     * 右侧边栏数据填充
     */
    private fun fillSidebarData(data: List<FriendWrapper>?) {

        // A null or empty list hides the sidebar; otherwise the letters are cleared and rebuilt in
        // the list's current order.
        if(data !=null && !data.isEmpty()) {
            sidebar.clear() // 清空sidebar中的letters
            for (i in data) {
                val letter = i.firstLetter
                // containsMatchIn succeeds if any uppercase ASCII letter appears in firstLetter,
                // so "b" or "3" fail and are replaced with "#".
                val p = "[A-Z]".toRegex()
                if (p.containsMatchIn(letter)) {
                    sidebar.add(i.firstLetter) // sidebar填充字母
                } else {
                    // The item itself is rewritten, so the sort in onLoadComplete sees "#" for
                    // these entries because fillSidebarData runs first.
                    i.firstLetter = "#"
                    sidebar.add("#") // 不符合条件的首字母全部用#补充
                }
            }
            sidebar.visibility = View.VISIBLE
        } else {
            sidebar.visibility = View.GONE
        }


    }

    // 从上一个页面把数据传过来
    private fun loadMembers() {
        // Each TagUser from the intent is wrapped on the computation scheduler, collected into one
        // list and delivered on the main thread.
        Observable.fromIterable(intent.getParcelableArrayListExtra<TagUser>(EXTRA_MEMBERS_LIST))
                .compose(bindToLifecycle())
                .map {
                    FriendWrapper(it)}
                .toList()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ list ->
                    onLoadComplete(list as ArrayList<FriendWrapper>)
                }, {
                    Log.e(LOG_TAG, it.message ?: "")
                })
    }

    // The order matters: the sidebar pass normalises first letters before the sort, and the
    // adapter receives the sorted list.
    private fun onLoadComplete(wrapper: ArrayList<FriendWrapper>) {
        mWrapper = wrapper
        fillSidebarData(mWrapper)
        // Equal letters compare as 0, "@" goes first and "#" goes last, and everything else uses
        // string order, e.g. "#","C","A" becomes "A","C","#". The list sort is stable, so members
        // with the same letter keep their input order.
        mWrapper.sortWith(Comparator { wrapper1, wrapper2 ->
            if (TextUtils.equals(wrapper1.firstLetter, wrapper2.firstLetter)) {
                0
            } else if (TextUtils.equals(wrapper1.firstLetter, "@") || TextUtils.equals(wrapper2.firstLetter, "#")) {
                -1
            } else if (TextUtils.equals(wrapper1.firstLetter, "#") || TextUtils.equals(wrapper2.firstLetter, "@")) {
                1
            } else {
                wrapper1.firstLetter.compareTo(wrapper2.firstLetter)
            }
        })
        mAdapter.setData(mWrapper)
        addListener()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results, or results with no data, leave the list untouched.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == REQUEST_CODE_ADD_MEMBER) {
                // Marked as changed on any returned selection, even one identical to the current
                // list.
                mListChanged = true
                // The selector returns parallel lists, and the name at index i belongs to the id
                // at index i.
                val fcidResultArray = data.getStringArrayListExtra(
                        "EXTRA_RESULT_LIST")
                val nameResultArray = data.getStringArrayListExtra(
                        "EXTRA_RESULT_LIST_NAME")
                // withIndex pairs each id with its name. The resulting list replaces mWrapper
                // entirely through onLoadComplete rather than being merged with it.
                Observable.fromIterable(fcidResultArray.withIndex())
                        .compose(bindToLifecycle())
                        .subscribeOn(Schedulers.computation())
                        .map {
                            FriendWrapper(
                                    TagUser(it.value,
                                            (nameResultArray as ArrayList<String>)[it.index]
                                    )
                            )
                        }
                        .toList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ list ->
                            onLoadComplete(list as ArrayList<FriendWrapper>)
                        }, {
                            Log.e(LOG_TAG, it.message!!)
                        })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_tag_manager)
        sidebar.setTextView(tv_dialog)
        setTitle(R.string.tag)
        // Returning true for Enter consumes that key, so it never reaches the EditText and cannot
        // insert a line break.
        tagName.setOnKeyListener { _, keyCode, _ ->
            return@setOnKeyListener keyCode == KeyEvent.KEYCODE_ENTER
        }
        mMode = intent.getIntExtra(EXTRA_MODE, 0)
        when (mMode) {
            MODE_CREATE -> {
                initToolBar(toolbar, "新建标签")
            }
            MODE_EDIT -> {
                initToolBar(toolbar, "编辑标签")
                tagName.setText(mTagName)
                tagName.setSelection(mTagName.length)
                // Only edit mode loads members from the intent; create mode starts with an empty
                // list until the selector returns.
                loadMembers()
            }
        }
        roomMembers.layoutManager = LinearLayoutManager(this)
        roomMembers.adapter = mAdapter
        addMembers.setOnClickListener {
            // The current ids and remarks go to the selector, and its answer comes back to
            // onActivityResult under REQUEST_CODE_ADD_MEMBER.
            val fcidResultArray = ArrayList<String?>(mWrapper.map { it.tagUser.toFcid })
            val nameResultArray = ArrayList<String?>(mWrapper.map { it.tagUser.remark })

            SelectorActivity.selectForResult(this, fcidResultArray, nameResultArray, true, REQUEST_CODE_ADD_MEMBER)
        }
    }

    override fun onCreateOptionsMenu(menu1: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu1)
        return super.onCreateOptionsMenu(menu1)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Leaving through the home button sets no result.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        if (item.itemId == R.id.complete) {
            invalidateOptionsMenu()
            when (mMode) {
                MODE_CREATE -> {
                    createTag()
                }
                MODE_EDIT -> {
                    editOldTag()
                }
            }
        }
        // Returns true for every item, so all selections count as handled here.
        return true
    }

    // Removing a row marks the list as changed and then re-runs onLoadComplete on the same list,
    // which resorts it and rebuilds the sidebar and adapter.
    override fun onRemove(wrapper: FriendWrapper) {
        mListChanged = true
        mWrapper.remove(wrapper)
        onLoadComplete(mWrapper)
    }


    companion object {
        private const val LOG_TAG = "NewTagsManagerActivity"
        /**
         * Matched in onActivityResult to recognise results from the contact selector.
         */
        private const val REQUEST_CODE_ADD_MEMBER = 0x1012
        private const val MODE_CREATE = 1
        private const val MODE_EDIT = 2
        private const val EXTRA_MODE = "EXTRA_MODE"
        private const val EXTRA_TAG_NAME = "EXTRA_TAG_NAME"
        private const val EXTRA_MEMBERS_LIST = "EXTRA_MEMBERS_LIST"

        const val EXTRA_OLD_TAG_NAME = "OLD_TAG_NAME"
        const val EXTRA_NEW_TAG_NAME = "NEW_TAG_NAME"
        const val EXTRA_NEW_USER_LIST = "NEW_USER_LIST"

        fun startCreateForResult(context: Activity, cloudRequestCode: Int) {
            context.startActivityForResult(Intent(context, TagManagerActivity::class.java)
                    .putExtra(EXTRA_MODE, MODE_CREATE), cloudRequestCode)
        }

        fun startEditForResult(activity: Activity, tagName: String, list: ArrayList<TagUser>?, cloudRequestCode: Int) {
            // A null or empty list starts nothing, so an edit screen always opens with at least
            // one member.
            if (list != null && !list.isEmpty()) { // 不能为空
                activity.startActivityForResult(Intent(activity, TagManagerActivity::class.java)
                        .putExtra(EXTRA_MODE, MODE_EDIT)
                        .putExtra(EXTRA_TAG_NAME, tagName)
                        .putParcelableArrayListExtra(EXTRA_MEMBERS_LIST, list), cloudRequestCode)
            }
        }
    }
}
