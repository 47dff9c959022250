/*
 * Lets the user choose who may read a net-disk file: either everyone, or the union of chosen
 * contacts, members of chosen tags and members of chosen group chats. onCreate first restores an
 * earlier choice from the ReadRangeSync extra, then wires the click handlers. Each picker is
 * opened for a result with its own request code, and onActivityResult updates the matching list or
 * cache and its label. The complete menu item builds a new ReadRangeSync from those lists, caches
 * and label texts, posts it on RxBus and finishes. The shared flag readableNoLimit decides which
 * of the two results is posted.
 */
package com.syvonix.finochat.netdisk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.components.view.removeRedundantSymbol
import com.syvonix.finochat.finocontactsapi.SelectorService
import com.syvonix.finochat.model.space.ReadRangeSync
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.netdisk.select.chat.ChatsActivity
import com.syvonix.finochat.netdisk.select.chat.bean.ChatsModel
import com.syvonix.finochat.netdisk.select.chat.bean.MembersModel
import com.syvonix.finochat.netdisk.tagselector.TagsModel
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.finochat.utils.Log

import com.jakewharton.rxbinding2.view.RxView
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The lint check is silenced because the Disposable from each subscribe call is dropped; each
 * chain is instead tied to the activity lifecycle through bindToLifecycle.
 */
@SuppressLint("CheckResult")
class ReadRangeActivity : BaseActivity() {

    companion object {
        private const val TAG = "ReadRangeActivity"
        /**
         * Request codes for the three pickers; onActivityResult tells results apart only by these
         * values, so they must stay distinct.
         */
        private const val EXTRA_FOR_CONTACTS = 256
        private const val EXTRA_FOR_TAGS = 768
        private const val EXTRA_FOR_GROUP = 512
        /**
         * Key of the extra that reSyncReadRange reads to restore a previous choice.
         */
        const val ARG_SYNC = "ARG_SYNC"
        const val ARG_SELECTED_LIST = "ARG_SELECTED_LIST"
    }

    /**
     * Loaded lazily because a Context is needed; readableIndicator shows arrowOpen while access is
     * restricted and arrowClose otherwise.
     */
    private val arrowClose: Drawable? by lazy { ContextCompat.getDrawable(this, R.drawable.arrow_close) }
    private val arrowOpen: Drawable? by lazy { ContextCompat.getDrawable(this, R.drawable.arrow_open) }

    /**
     * When restored, entries have the form "id+name"; after the contacts picker returns, the list
     * is replaced by plain display names.
     */
    private var contactsName = ArrayList<String>()
    private var groupList = ArrayList<String>()
    /**
     * Starts as true, and setReadableNoLimit returns early when the value is unchanged, so the
     * views keep their layout state until the first switch to restricted.
     */
    private var readableNoLimit = true
    private var contactsList = ArrayList<String>()
    private var tagsList = ArrayList<String>()

    /**
     * tagCache maps a tag name to user ids, and groupCache maps a room id to MembersModel; the
     * complete action builds the id set from both.
     */
    private var tagCache: TagsModel? = null
    private var groupCache: ChatsModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fc_activity_file_read_range)
        initToolBar(findViewById<Toolbar>(R.id.toolbar))
        // Must run before initView: it may switch to restricted mode and fill the labels, and it
        // seeds groupCache, which the group click handler passes on.
        reSyncReadRange()
        initView()
    }

    private fun reSyncReadRange() {
        // Without the extra every field keeps its default, so the screen opens in no-limit mode.
        if (!intent.hasExtra(ARG_SYNC)) return
        intent.getParcelableExtra<ReadRangeSync>(ARG_SYNC)?.let { sync ->
            tagCache = TagsModel(sync.info?.tag?.tag_info)

            // A non-empty display name is the only signal that a tag restriction was saved, so it
            // alone switches the mode and shows the label.
            sync.info?.tag?.let {
                it.display_name?.let {
                    if (it.isNotEmpty()) {
                        setReadableNoLimit(false)
                        findViewById<TextView>(R.id.fromTagsName).apply {
                            text = it
                            visibility = View.VISIBLE
                        }
                    }
                }
            }

            val groupMap = HashMap<String, MembersModel>()

            // Each entry maps a room id to member ids; names are resolved from that room in the
            // current session. If the room is not found, names stays empty; a missing member adds
            // "" so that names keeps the same indexes as ids.
            sync.info?.group?.group_info?.forEach {

                val ids = ArrayList<String>().apply {
                    addAll(it.value)
                }
                val names = ArrayList<String>()

                ServiceFactory.getInstance().sessionManager.currentSession!!.dataHandler.getRoom(it.key)?.apply {
                    ids.forEach { userId ->
                        names.add(getMember(userId)?.getName(ServiceFactory.getInstance().sessionManager.currentSession!!.
                                dataHandler)?:"")
                    }
                }

                groupMap[it.key] = MembersModel(ids, names)
            }

            // Built even when group_info is null, so groupCache is never null after a restore from
            // an extra.
            groupCache = ChatsModel(groupMap)

            sync.info?.group?.let {
                it.display_name?.let {
                    if (it.isNotBlank()) {
                        setReadableNoLimit(false)
                        findViewById<TextView>(R.id.fromGroupName).apply {
                            text = it
                            visibility = View.VISIBLE
                        }
                    }
                }
            }

            val contact = sync.info?.contact?.contact_info
            // contact_info holds two lists, ids then names. For [["a","b"],["Ann","Bob"]],
            // contactId is ["a","b"] and contactName is ["Ann","Bob"]. The names list is used only
            // when there are exactly two lists.
            val contactId = if (contact.isNullOrEmpty()) listOf<String>() else contact?.get(0) ?: listOf<String>()
            val contactName = if (contact?.size == 2) contact[1] else listOf<String>()

            // If there are fewer names than ids, the indexing throws and is logged; the entries
            // added before the throw stay in contactsName.
            try {
                contactId.forEachIndexed { index, id ->
                    contactsName.add(id + "+" + contactName[index])
                }
            } catch (e: Exception) {
                Log.e(TAG, "userIds:$contactId\nnames:$contactName")
            }
            // All ids are kept whether or not their names could be paired.
            contactsList.addAll(contactId)

            sync.info?.contact?.let {
                it.display_name?.let {
                    if (it.isNotBlank()) {
                        setReadableNoLimit(false)
                        findViewById<TextView>(R.id.fromContactsName).apply {
                            text = it
                            visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    private fun initView() {
        // These two rows switch between no limit and restricted; the three rows below them open
        // the pickers.
        RxView.clicks(findViewById<RelativeLayout>(R.id.noLimitContainer))
            .compose(bindToLifecycle())
            .subscribe {
                setReadableNoLimit(true)
            }

        RxView.clicks(findViewById<RelativeLayout>(R.id.readableContainer))
            .compose(bindToLifecycle())
            .subscribe {
                setReadableNoLimit(false)
            }

        RxView.clicks(findViewById<LinearLayout>(R.id.fromTags))
            .compose(bindToLifecycle())
            .subscribe {
                // The result comes back through onActivityResult under EXTRA_FOR_TAGS.
                ARouter.getInstance().build("/finocontacts/tagsTypesActivity").apply {
                    withInt("START_TYPE", 2)
                    withBoolean("TYPE_SECURITY_WALL_SELECTING", true)
                }.navigation(this, EXTRA_FOR_TAGS)
            }

        RxView.clicks(findViewById<LinearLayout>(R.id.fromContacts))
            .compose(bindToLifecycle())
            .subscribe {
                val contactSelectService =
                    ARouter.getInstance().navigation(SelectorService::class.java)
                // The current contactsList is passed for both list arguments, and the result comes
                // back under EXTRA_FOR_CONTACTS.
                contactSelectService.selectForResult(
                    this,
                    contactsList,
                    contactsList,
                    EXTRA_FOR_CONTACTS
                )
            }

        RxView.clicks(findViewById<LinearLayout>(R.id.fromGroup))
            .compose(bindToLifecycle())
            .subscribe {
                // groupCache may be null when nothing was restored or picked.
                ChatsActivity.startForResult(this, groupCache, EXTRA_FOR_GROUP)
            }
    }

    /**
     * true means everyone may read. The indicator arrow, the two check images and the type rows
     * change together, and only when the value actually changes.
     */
    private fun setReadableNoLimit(no: Boolean) {
        if (readableNoLimit == no) return
        readableNoLimit = no
        if (no) {
            findViewById<ImageView>(R.id.readableIndicator).setImageDrawable(arrowClose)
            findViewById<ImageView>(R.id.noLimitImg).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.readableImg).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.typeContainer).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.readableIndicator).setImageDrawable(arrowOpen)
            findViewById<ImageView>(R.id.noLimitImg).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.readableImg).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.typeContainer).visibility = View.VISIBLE
        }
    }

    /**
     * The fourth callback runs on subscribe and clears the label. Only the first 8 names are
     * appended, each followed by "、"; for ["A","B"] the label becomes "A、B、" before the trailing
     * symbol is handled on completion. Visibility depends on the whole list, not only the names
     * shown.
     */
    private fun setContactsName(nameList: ArrayList<String>) {
        contactsName = nameList
        Observable.fromIterable(nameList)
            .compose(bindToLifecycle())
            .take(8)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    findViewById<TextView>(R.id.fromContactsName).append("$it、")
                },
                {
                    Log.e(TAG, it.message ?: "")
                },
                {
                    findViewById<TextView>(R.id.fromContactsName).removeRedundantSymbol("、")
                    findViewById<TextView>(R.id.fromContactsName).visibility =
                        if (contactsName.isNotEmpty()) View.VISIBLE else View.GONE
                },
                {
                    findViewById<TextView>(R.id.fromContactsName).text = ""
                }
            )
    }

    /**
     * The list holds user ids. Only the first 6 are looked up, and the friend remark is used as
     * the label text. Ids with no friend row or an empty remark add nothing, so the label can stay
     * visible but show fewer than 6 names, or none.
     */
    private fun setTagsList(list: ArrayList<String>) {
        tagsList = list
        findViewById<TextView>(R.id.fromTagsName).text = ""
        Observable.fromIterable(list)
            .compose(bindToLifecycle())
            .subscribeOn(Schedulers.io())
            .take(6)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // This lookup runs in onNext, which comes after observeOn, so it runs on the
                    // main thread.
                    val remarkName =
                        DbService.daoSession.friendDao.load(it)?.remark ?: ""

                    if (remarkName.isNotEmpty()) findViewById<TextView>(R.id.fromTagsName).append("$remarkName、")
                },
                {
                    Log.e(TAG, it.message ?: "")
                },
                {
                    findViewById<TextView>(R.id.fromTagsName).removeRedundantSymbol("、")
                    findViewById<TextView>(R.id.fromTagsName).visibility =
                        if (tagsList.isNotEmpty()) View.VISIBLE else View.GONE
                }
            )
    }

    /**
     * Empty names and repeated names are dropped before the first 6 are taken. For
     * ["A","","A","B"] the label becomes "A、B".
     */
    private fun setGroupList(list: ArrayList<String>) {
        groupList = list
        findViewById<TextView>(R.id.fromGroupName).text = ""
        Observable.fromIterable(list)
            .compose(bindToLifecycle())
            .subscribeOn(Schedulers.io())
            .filter { it.isNotEmpty() }
            .distinct()
            .take(6)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    findViewById<TextView>(R.id.fromGroupName).append("$it、")
                },
                {
                    Log.e(TAG, it.message ?: "")
                },
                {
                    findViewById<TextView>(R.id.fromGroupName).removeRedundantSymbol("、")
                    findViewById<TextView>(R.id.fromGroupName).visibility =
                        if (groupList.isNotEmpty()) View.VISIBLE else View.GONE
                }
            )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu)
        // Adds the complete item that onOptionsItemSelected handles.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }

            R.id.complete -> {
                // Restricted mode: the id set is the union of contacts, every tag's users and
                // every group's members, and the HashSet removes duplicates.
                if (!readableNoLimit) {
                    // 生成所有ids到sync
                    val tempSet = HashSet<String>().apply {
                        addAll(contactsList)
                        tagCache?.map?.values?.forEach {
                            addAll(it)
                        }
                        groupCache?.map?.values?.forEach {
                            addAll(it.ids)
                        }
                    }
                    // The info fields below are written through ?., so nothing is stored for a
                    // section whose holder is null.
                    val sync = ReadRangeSync(ArrayList(tempSet))

                    // 写入标签分组
                    tagCache?.map?.let { map ->
                        val tagsIds = ArrayList<String>().apply {
                            // tagsIds keeps duplicates when one user is in several tags, unlike
                            // the set above.
                            map.values.forEach { value ->
                                addAll(value)
                            }
                        }
                        sync.apply {
                            info?.tag?.tag_info = map
                            info?.tag?.userId = tagsIds
                            // The stored display name is the label text, which may list only the
                            // first few names.
                            info?.tag?.display_name = findViewById<TextView>(R.id.fromTagsName).text.toString()
                        }
                    }
                    // 写入联系人
                    val names = contactsList.map { DbService.daoSession.friendDao.load(it) }
                        .mapTo(ArrayList<String>()) { if (it != null) it.remark else "" }

                    sync.apply {
                        info?.contact?.display_name = findViewById<TextView>(R.id.fromContactsName).text.toString()
                        // Uses the two-list layout [ids, names] that reSyncReadRange reads back.
                        info?.contact?.contact_info = ArrayList(2)
                        info?.contact?.contact_info?.add(contactsList)
                        info?.contact?.contact_info?.add(names)
                    }

                    // 写入群分组
                    val groupUsersMap = HashMap<String, ArrayList<String>>()
                    val groupUserIds = ArrayList<String>()
                    // Each room's ids are stored both by room and flattened into userId.
                    groupCache?.map?.forEach {
                        groupUsersMap[it.key] = it.value.ids
                        groupUserIds.addAll(it.value.ids)
                    }

                    sync.info?.group?.display_name =
                        findViewById<TextView>(R.id.fromGroupName).text.toString()
                    sync.info?.group?.group_info = groupUsersMap
                    sync.info?.group?.userId = groupUserIds

                    // 保存
                    RxBus.post(sync)
                } else {
                    // 允许所有人阅读
                    val sync = ReadRangeSync(ArrayList())
                    RxBus.post(sync)
                }

                // Runs after either post, so the screen closes once the result is sent.
                finish()
            }
        }
        // Returns true for every item, including items not matched above.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a missing Intent leaves every list, cache and label unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            EXTRA_FOR_CONTACTS -> {
                // contactsList is replaced only when the id extra is present.
                data.getStringArrayListExtra("EXTRA_RESULT_LIST")?.let {
                    contactsList = it
                }

                data.getStringArrayListExtra("EXTRA_RESULT_LIST_NAME")?.let {
                    setContactsName(it)
                }
            }

            EXTRA_FOR_TAGS -> {
                val tags: ArrayList<TagUser>? = data.getParcelableArrayListExtra("EXTRA_TAGS_FOR_RESULT")
                val tagUserList = (data.getSerializableExtra("EXTRA_TAGS_FOR_RESULT_TAG_RESULTS_RAW") as HashSet<TagResult>)
                val tempMap = HashMap<String, ArrayList<String>>()
                tagUserList.forEach { tagResult ->
                    val tag = tagResult.tag
                    val resultList = tagResult.result
                    if (!tag.isNullOrEmpty() && !resultList.isNullOrEmpty()) {

                        val ids = ArrayList<String>()
                        // Results without toFcid are dropped, so a tag can map to fewer ids than
                        // it has results.
                        ids.addAll(resultList.mapNotNull { it.toFcid })

                        tempMap[tag] = ids
                    } else {
                        // This return skips only this forEach step. A tag with an empty name or
                        // empty result is therefore left out of the new tagCache.
                        return@forEach
                    }
                }
                // Replaces the whole earlier tag selection with the new map.
                tagCache = TagsModel(tempMap)
                // When tags is null or empty, setTagsList is not called and the tags label keeps
                // its earlier text.
                if (!tags.isNullOrEmpty()) {
                    val tempUserIds = ArrayList<String>()
                    // Ids are collected with the null ones filtered out, and the complete list is
                    // handed to setTagsList only on completion.
                    Observable.fromIterable(tags)
                        .bindToLifecycle(this)
                        .filter { it.toFcid != null }
                        .map { it.toFcid }
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            {
                                // Not null because of the filter above.
                                tempUserIds.add(it!!)
                            },
                            {
                                Log.e(TAG, it.localizedMessage)
                            },
                            {
                                setTagsList(tempUserIds)
                            }
                        )
                }
            }

            EXTRA_FOR_GROUP -> {
                // groupCache is replaced first; an empty map then clears the label and returns.
                val membersModel = data.getParcelableExtra<ChatsModel>("EXTRA_RESULT_CHAT_MEMBERS_MODEL")
                groupCache = membersModel
                if (membersModel.map.size == 0) {
                    setGroupList(ArrayList())
                    return
                }

                val map = membersModel.map

                val namesOfMap = ArrayList<String>()
                // takeWhile on a Set builds its whole list before forEach runs, so namesOfMap is
                // still empty while the predicate is checked. Keys are taken up to the first one
                // whose value is null, and setGroupList then shows at most 6 distinct names.
                map.keys.takeWhile {
                    namesOfMap.size <= 8 && map[it] != null
                }.forEach {
                    namesOfMap.addAll(map[it]?.names!!)
                }

                setGroupList(namesOfMap)
            }
        }
    }
}
