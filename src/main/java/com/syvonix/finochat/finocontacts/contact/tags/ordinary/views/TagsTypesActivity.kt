/*
 * A tag-picking screen: the user selects tags, each carrying a list of users, and the screen turns
 * that selection into a count of distinct user ids. It then either opens a room-creation screen
 * with those ids or returns the users to its caller. The mode is read once from the launch intent
 * and picks the toolbar title, the confirm action and the advanced-filter target. The shared
 * selectedTags set is changed through onAdded/onRemoved and activity results, and every change
 * ends in refreshCount, which recounts off the main thread and redraws the count and confirm
 * button. A companion MAX_LIMIT_COUNT is set from RxBus events and reset to 0 when the activity is
 * destroyed.
 */
package com.syvonix.finochat.finocontacts.contact.tags.ordinary.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.AdvancedFilterLimitRefresh
import com.syvonix.finochat.finocontacts.contact.tags.advanced.views.AdvancedFilterActivity
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.adapter.TagTypesAdapter
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.model.TagsCallback
import com.syvonix.finochat.finocontacts.contact.tags.search.tags.view.TagsSearcherActivity
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.sdkcommon.R as SdkR
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.attrColor
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.finocontacts_activity_creat_group_by_tag.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

/**
 * Acts as the TagsCallback handed to TagTypesAdapter, exposing the live selection and the launch
 * mode as status.
 */
class TagsTypesActivity : BaseActivity(), TagsCallback {

    /**
     * Falls back to TYPE_TAGS_DEFAULT (0), which matches no branch in initToolbar or
     * initConfirmButton, so in that mode confirm gets no click listener.
     */
    private val mType: Int by lazy(LazyThreadSafetyMode.NONE) { intent.getIntExtra(START_TYPE, TYPE_TAGS_DEFAULT) }
    /**
     * When true, onPrepareOptionsMenu skips adding the advanced-filter menu item.
     */
    private val mFromSecurityWall: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra(
            TYPE_SECURITY_WALL_SELECTING,
            false
        )
    }
    /**
     * Passed to TagTypesAdapter; the Fragment overload of startForResult never sets it, so those
     * launches get true.
     */
    private val isStrangerSelectable: Boolean by lazy(LazyThreadSafetyMode.NONE) {
        intent.getBooleanExtra(
            EXTRA_STRANGER_SELECTABLE,
            true
        )
    }
    override fun getRequestCode(): Int {
        return REQUEST_CODE
    }

    /**
     * Mutable and shared: the same instance is returned by selectedTags, so callers of the
     * callback change it directly.
     */
    val mSelectedTags = HashSet<TagResult>()

    override val selectedTags: HashSet<TagResult>
        get() = mSelectedTags
    override val status: Int
        get() = mType

    /**
     * Count text colour used when at least one user is selected; colorNegative is used at zero.
     */
    private val colorPositive by lazy(LazyThreadSafetyMode.NONE) {
        attrColor(R.attr.TP_color_normal)
    }


    private val colorNegative by lazy(LazyThreadSafetyMode.NONE) {
        ContextCompat.getColor(this, R.color.color_9b9b9b)
    }

    /**
     * The init calls run before the adapter is attached, so the confirm listener and count views
     * are ready before any page can report a selection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.finocontacts_activity_creat_group_by_tag)
        initToolbar()
        initConfirmButton()
        initCountText()
        initSearcher()
        setLimitChangedObserver()

        viewPager.adapter =
            TagTypesAdapter(
                this,
                supportFragmentManager,
                mType,
                isStrangerSelectable
            )
        // Keeps two pages on each side of the current one alive, so off-screen pages stay attached
        // while the user switches tabs.
        viewPager.offscreenPageLimit = 2
    }

    /**
     * Listens for AdvancedFilterLimitRefresh events for the life of this activity and copies the
     * limit into the companion field.
     */
    private fun setLimitChangedObserver() {
        RxBus.asObservable()
            .filter {
                it is AdvancedFilterLimitRefresh
            }
            .cast(AdvancedFilterLimitRefresh::class.java)
            .bindToLifecycle(this)
            .filter {
                // Events with a limit of zero or less are dropped, so MAX_LIMIT_COUNT keeps its
                // previous value.
                it.limit > 0
            }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Written on the main thread into a companion var, so the value is seen by every
                // instance until onDestroy resets it.
                MAX_LIMIT_COUNT = it.limit
                confirm.text = getString(SdkR.string.confirm_with_count, mUsersCount)
            }
    }


    /**
     * Number of distinct user ids in the current selection, as last computed by refreshCount; it
     * gates the leave-page alerts.
     */
    private var mUsersCount: Int = 0
    /**
     * Both callbacks change the set synchronously and then schedule an asynchronous recount, so
     * mUsersCount lags briefly behind the set.
     */
    override fun onAdded(tagResult: TagResult) {
        selectedTags.add(tagResult)
        refreshCount()
    }

    override fun onRemoved(tagResult: TagResult) {
        selectedTags.remove(tagResult)
        refreshCount()
    }

    /**
     * Hands a copy of the current selection to the search screen; its reply replaces the whole
     * selection in onActivityResult.
     */
    private fun initSearcher() {
        searcher.setOnClickListener {
            TagsSearcherActivity.startForResult(
                this,
                ArrayList(selectedTags),
                REQUEST_CODE_TO_TAGS_SEARCHER
            )
        }
    }

    /**
     * At zero the count goes grey and confirm is disabled, so neither confirm action can run with
     * no users selected.
     */
    private fun refreshView(integer: Int) {
        mUsersCount = integer
        when {
            mUsersCount > 0 -> {
                number.text =
                    getString(R.string.finocontacts_selected_number, mUsersCount)
                number.setTextColor(colorPositive)
                confirm.isEnabled = true
                confirm.text = getString(SdkR.string.confirm_with_count, mUsersCount)
            }
            else -> {
                number.text = getString(R.string.finocontacts_selected_number, 0)
                number.setTextColor(colorNegative)
                confirm.isEnabled = false
                confirm.text = getString(SdkR.string.confirm_with_count, 0)
            }
        }
    }

    /**
     * Flattens the user lists of all tags and keeps only non-null toFcid values in a set. For
     * example, tags holding users {a, b} and {b, c, null} give {a, b, c}, size 3.
     */
    private fun getIdsSet(set: HashSet<TagResult>): HashSet<String> {
        val resultIds = set.mapNotNull { it.result }
        val list = ArrayList<TagUser>()
        val userIds = ArrayList<String>()
        for (i in resultIds) {
            list.addAll(i)
        }
        list.forEach { i ->
            i.toFcid?.let { userIds.add(it) }
        }
        return userIds.toHashSet()
    }

    /**
     * Tapping the count gathers every TagUser from the selected tags off the main thread. Only
     * create-group mode opens the result list; other modes do nothing.
     */
    private fun initCountText() {
        number.setOnClickListener {
            // Works on a snapshot copy, so later edits to the selection do not affect this run.
            Observable.just(HashSet(selectedTags))
                .bindToLifecycle(this)
                .subscribeOn(Schedulers.computation())
                .map {
                    val arrayFcids = HashSet<TagUser>()
                    it.forEach { v ->
                        v.result?.let {
                            arrayFcids.addAll(it)
                        }
                    }
                    return@map ArrayList(arrayFcids)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { list ->
                    when (mType) {
                        TYPE_TAGS_CREATE_GROUP -> {
                            TagsResultActivity.startCreateGroup(this, list, TYPE_TAGS_CREATE_GROUP)
                        }
                    }
                }
        }
    }

    /**
     * Recounts distinct user ids from a snapshot of the selection on an IO thread and then updates
     * the views on the main thread.
     */
    private fun refreshCount() {
        Observable.just(HashSet(selectedTags))
            .bindToLifecycle(this)
            .map {
                // Skips the flattening when nothing is selected; a non-empty selection whose users
                // all lack toFcid also gives 0.
                if (it.size == 0) {
                    return@map 0
                }
                return@map getIdsSet(it).size
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Errors are ignored, so the previous count and button state stay on screen.
                refreshView(it)
            }, {
                // doNothing
            })
    }

    /**
     * The initial label shows a count of 0; refreshView keeps the label in step after that.
     */
    private fun initConfirmButton() {
        when (mType) {
            TYPE_TAGS_CREATE_GROUP -> {
                confirm.text = getString(SdkR.string.confirm_with_count, 0)
                confirm
                    .setOnClickListener {
                        // Opens the room-setup route with request code 1, whose successful result
                        // is passed straight back to this activity's caller in onActivityResult.
                        // It uses the non-null session user id and the distinct user ids of the
                        // selection.
                        ARouter.getInstance().build("/finoroom/createRoomSettingActivity")
                            .withString(
                                "userId",
                                ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId
                            )
                            .withBoolean("FINISH_WHEN_ADD_REMOVE", true)
                            .withStringArrayList("members", ArrayList(getIdsSet(selectedTags)))
                            .navigation(this, 1)
                    }
            }
            // Returns all users of all selected tags without removing duplicates, together with
            // the raw tag set, and then finishes.
            TYPE_TAGS_FOR_RESULTS -> {
                confirm.text = getString(SdkR.string.confirm_with_count, 0)
                confirm
                    .setOnClickListener {
                        val resultIds = ArrayList<TagUser>()
                        val resultNames = ArrayList<ArrayList<TagUser>>()
                        selectedTags.forEach {
                            val toAdd = it.result
                            if (toAdd != null) {
                                resultNames.add(toAdd)
                            }
                        }
                        resultNames.forEach {
                            resultIds.addAll(it)
                        }
                        // The HashSet goes to the Serializable putExtra overload, so callers read
                        // the raw tags back as a Serializable.
                        val intent = Intent()
                            .putParcelableArrayListExtra(EXTRA_TAGS_FOR_RESULT, resultIds)
                            .putExtra(EXTRA_TAGS_FOR_RESULT_TAG_RESULTS_RAW, selectedTags)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
            }
        }
    }

    /**
     * Only the for-results mode gets a fixed title string; create-group passes null.
     */
    private fun initToolbar() {
        when (mType) {
            TYPE_TAGS_CREATE_GROUP -> {
                initToolBar(toolbar, null)
            }
            TYPE_TAGS_FOR_RESULTS -> {
                initToolBar(toolbar, "标签选择")
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The findItem check stops the menu from being inflated again on every prepare pass, which
        // would add duplicate items.
        if (!mFromSecurityWall && menu.findItem(R.id.complete) == null) {
            menuInflater.inflate(R.menu.menu_complete, menu)
            menu.findItem(R.id.complete).title = getString(R.string.finocontacts_adv_filter)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The menu item opens the advanced filter. If users are selected, a confirmation alert comes
     * first and the selection is cleared after the filter screen is started.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.complete -> {
                when (mType) {
                    TYPE_TAGS_CREATE_GROUP -> {
                        // The guard uses the user count, not the tag count, so tags whose users
                        // have no toFcid are cleared without a prompt.
                        if (mUsersCount > 0) {
                            alert(Appcompat, "离开当前页面，已选择标签将会清空，是否确定？", "离开页面") {
                                positiveButton(R.string.confirm) {
                                    AdvancedFilterActivity.startForResult(
                                        this@TagsTypesActivity,
                                        TYPE_TAGS_CREATE_GROUP,
                                        REQUEST_CODE_TO_ADV_FILTER_ACTIVITY
                                    )
                                    // Clearing the set directly bypasses onRemoved, so
                                    // refreshCount is called by hand to reset the views.
                                    mSelectedTags.clear()
                                    refreshCount()
                                }
                                negativeButton(R.string.cancel) { }
                            }.show()
                        } else {
                            AdvancedFilterActivity.startForResult(
                                this@TagsTypesActivity,
                                TYPE_TAGS_CREATE_GROUP,
                                REQUEST_CODE_TO_ADV_FILTER_ACTIVITY
                            )
                        }
                    }
                    TYPE_TAGS_FOR_RESULTS -> {
                        if (mUsersCount > 0) {
                            alert(Appcompat, "离开当前页面，已选择标签将会清空，是否确定？", "离开页面") {
                                positiveButton(R.string.confirm) {
                                    AdvancedFilterActivity.startForResult(
                                        this@TagsTypesActivity,
                                        TYPE_TAGS_FOR_RESULTS,
                                        REQUEST_CODE_TAGS_BATCH_RESULT,
                                        false
                                    )
                                    mSelectedTags.clear()
                                    refreshCount()
                                }
                                negativeButton(R.string.cancel) { }
                            }.show()
                        } else {
                            AdvancedFilterActivity.startForResult(
                                this@TagsTypesActivity,
                                TYPE_TAGS_FOR_RESULTS,
                                REQUEST_CODE_TAGS_BATCH_RESULT,
                                false
                            )
                        }
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Results with any code other than OK are ignored, so a cancelled child screen leaves the
     * selection as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            return
        }
        when (requestCode) {
            // Handles renames: if the old tag is selected, it is replaced by one with the new name
            // and user list, and the count is refreshed.
            REQUEST_CODE -> {
                data?.let {
                    val oldTagName = it.getStringExtra("OLD_TAG_NAME")
                    val newTagName = it.getStringExtra("NEW_TAG_NAME")
                    val newGroupList = it.getParcelableArrayListExtra<TagUser>("NEW_USER_LIST")
                    // The lookup probe carries only a name, a null user list and the custom type,
                    // so whether it matches depends on how TagResult compares instances.
                    val oldTab = TagResult(oldTagName, null, TagResult.TAG_RESULT_TYPE_CUST)
                    if (selectedTags.contains(oldTab)) {
                        selectedTags.remove(oldTab)
                        selectedTags.add(TagResult(newTagName, newGroupList, TagResult.TAG_RESULT_TYPE_CUST))
                        refreshCount()
                    }
                }
            }
            // Request code 1 comes from the create-group confirm route. These successful results
            // are passed on unchanged, even when data is null, and this screen closes.
            1, REQUEST_CODE_TO_ADV_FILTER_ACTIVITY, REQUEST_CODE_TAGS_BATCH_FORWARD -> {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            // Unlike the branch above, this one finishes only when data is present.
            REQUEST_CODE_TAGS_BATCH_RESULT -> {
                data?.let {
                    setResult(Activity.RESULT_OK, it)
                    finish()
                }
            }
            // The search screen's list replaces the whole selection rather than merging with it.
            REQUEST_CODE_TO_TAGS_SEARCHER -> {// 从标签搜索页返回
                data?.let {
                    val tagsList = it.getParcelableArrayListExtra<TagResult>("EXTRA_TAGS_RESULT_DATA")
                    selectedTags.clear()
                    selectedTags.addAll(tagsList)
                    refreshCount()
                }
            }
        }
    }


    /**
     * Asks for confirmation only when users are counted; otherwise it closes at once.
     */
    override fun onBackPressed() {
        if (mUsersCount > 0) {
            alert(Appcompat, "离开当前页面，已选择标签将会清空，是否确定？", "离开页面") {
                positiveButton(R.string.confirm) {
                    finish()
                }
                negativeButton(R.string.cancel) { }
            }.show()
        } else {
            finish()
        }
    }


    /**
     * Resets the shared limit so a later instance does not start with this one's value.
     */
    override fun onDestroy() {
        super.onDestroy()
        MAX_LIMIT_COUNT = 0
    }

    companion object {
        const val TYPE_TAGS_DEFAULT = 0
        private const val REQUEST_CODE_TAGS_BATCH_FORWARD = 1540
        private const val REQUEST_CODE_TAGS_BATCH_RESULT = 1541
        private const val START_TYPE = "START_TYPE"
        private const val REQUEST_CODE = 1537
        private const val REQUEST_CODE_TO_ADV_FILTER_ACTIVITY = 1538
        private const val REQUEST_CODE_TO_TAGS_SEARCHER = 1539
        const val EXTRA_TAGS_FOR_RESULT = "EXTRA_TAGS_FOR_RESULT"
        const val EXTRA_TAGS_FOR_RESULT_TAG_RESULTS_RAW = "EXTRA_TAGS_FOR_RESULT_TAG_RESULTS_RAW"
        const val EXTRA_STRANGER_SELECTABLE = "EXTRA_STRANGER_SELECTABLE"

        const val TYPE_TAGS_CREATE_GROUP = 1
        const val TYPE_SECURITY_WALL_SELECTING = "TYPE_SECURITY_WALL_SELECTING"
        const val TYPE_TAGS_FOR_RESULTS = 2

        /**
         * Process-wide mutable state, written from the RxBus subscriber and reset in onDestroy.
         */
        var MAX_LIMIT_COUNT: Int = 0

        /**
         * Sends only the mode; the stranger-selectable flag keeps its default of true.
         */
        fun startForResult(fragment: Fragment, type: Int = TYPE_TAGS_CREATE_GROUP, requestCode: Int) {
            fragment.startActivityForResult(
                Intent(fragment.context, TagsTypesActivity::class.java)
                    .putExtra(START_TYPE, type),
                requestCode
            )
        }

        /**
         * Sends the mode and the stranger-selectable flag; neither overload sets
         * TYPE_SECURITY_WALL_SELECTING.
         */
        fun startForResult(
            activity: Activity,
            type: Int = TYPE_TAGS_CREATE_GROUP,
            requestCode: Int,
            isStrangerSelectable: Boolean = true
        ) {
            activity.startActivityForResult(
                Intent(activity, TagsTypesActivity::class.java)
                    .putExtra(START_TYPE, type).putExtra(EXTRA_STRANGER_SELECTABLE, isStrangerSelectable),
                requestCode
            )
        }
    }
}
