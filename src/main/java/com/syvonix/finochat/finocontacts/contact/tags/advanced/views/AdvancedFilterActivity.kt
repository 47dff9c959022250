/*
 * Lets the user build a member selection from contact tags by stacking tags into an overlay area
 * and a removal area, then either passes the resulting users to a room-creation screen or returns
 * them to the caller. Tag picks arrive through the AdvancedFilterCallback onSelected hook and go
 * to createTag, which inflates a chip, records it in mOverlayMap or mRemovalMap and recounts. The
 * two maps, the selecting mode and the user count are the shared state: the callback getters
 * expose them, and each mode change or chip removal is announced on RxBus. Counting goes through
 * getUsersSelected, which combines both maps under the two checkboxes, and then refreshView, which
 * updates the number and confirm labels. Edit mode is entered and left through each area's control
 * button, and masks block the other areas meanwhile.
 */
package com.syvonix.finochat.finocontacts.contact.tags.advanced.views

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.alibaba.android.arouter.launcher.ARouter
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.tags.advanced.adapter.AdvancedTypesAdapter
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.AdvancedFilterCallback
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.AdvancedFilterLimitRefresh
import com.syvonix.finochat.finocontacts.contact.tags.advanced.model.AdvancedModeNotify
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.views.TagsResultActivity
import com.syvonix.finochat.finocontacts.contact.tags.preview.view.TagsUsersPreviewActivity
import com.syvonix.finochat.model.tags.TagResult
import com.syvonix.finochat.model.tags.TagUser
import com.syvonix.finochat.modules.base.BaseActivity
import com.syvonix.finochat.repository.eventbus.RxBus
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.attrColor
import com.trello.rxlifecycle3.kotlin.bindToLifecycle

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.finocontacts_activity_advanced_filter.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.appcompat.v7.Appcompat

class AdvancedFilterActivity : BaseActivity(), AdvancedFilterCallback {


    companion object {

        /**
         * Accepted by onActivityResult, together with request code 1, as a result that makes this
         * screen finish.
         */
        private const val REQUEST_CODE_TAGS_BATCH_FORWARD = 0x0111

        /**
         * Extra key for the start type. mType falls back to TYPE_TAGS_CREATE_GROUP when it is
         * absent. Type 1 sends confirm to room creation, and type 2 returns the users to the
         * caller.
         */
        const val START_TYPE = "START_TYPE"
        const val TYPE_TAGS_CREATE_GROUP = 1
        const val TYPE_TAGS_FOR_RESULTS = 2

        const val EXTRA_STRANGER_SELECTABLE = "EXTRA_STRANGER_SELECTABLE"
        const val EXTRA_TAGS_FOR_RESULT = "EXTRA_TAGS_FOR_RESULT"

        /**
         * Launches the screen for a result. With the defaults it runs in group-creation mode and
         * lets strangers be selected. The caller's requestCode is passed straight through.
         */
        fun startForResult(
            activity: BaseActivity,
            type: Int = TYPE_TAGS_CREATE_GROUP,
            requestCode: Int,
            selectable: Boolean = true
        ) = activity.startActivityForResult(
            Intent(activity, AdvancedFilterActivity::class.java)
                .putExtra(START_TYPE, type)
                .putExtra(EXTRA_STRANGER_SELECTABLE, selectable)
            , requestCode
        )

        /**
         * In DEFAULT, tag picks are ignored and tapping a chip opens a preview. In OVERLAY or
         * REMOVAL, picks add chips to that area and tapping a chip removes it. Every change of
         * mode passes through DEFAULT, so only one area is ever in edit mode.
         */
        const val SELECTING_MODE_DEFAULT = 0
        const val SELECTING_MODE_OVERLAY = 1
        const val SELECTING_MODE_REMOVAL = 2

        /**
         * Help text shown in the dialog opened by the title icon.
         */
        const val tips =
            "叠加：将标签中的成员添加到已选择列表\n\n" +
            "去除：将标签中的成员从已选择列表去除\n\n" +
            "交集：筛选出当前区域（叠加或去除）所有已选择标签中都存在的成员，并对其进行叠加或去除操作"
    }


    private val mType by lazy { intent.getIntExtra(START_TYPE, TYPE_TAGS_CREATE_GROUP) }
    /**
     * Falls back to true both when the extra is missing and when intent is null.
     */
    private val isStrangerSelectable by lazy { intent?.getBooleanExtra(EXTRA_STRANGER_SELECTABLE, true) ?: true }

    /**
     * Maps each chosen tag to its chip view in the overlay area. The keys are what
     * getUsersSelected reads, and containsKey in createTag stops an equal TagResult from being
     * added twice.
     */
    private val mOverlayMap = HashMap<TagResult, View>()
    private val mRemovalMap = HashMap<TagResult, View>()
    /**
     * Last count set by refreshView. onBackPressed and getCount read it.
     */
    private var usersCount = 0


    private lateinit var mOverlayButton: TextView
    private lateinit var mRemovalButton: TextView

    private var mSelectingMode = SELECTING_MODE_DEFAULT
    override fun getMode(): Int = mSelectingMode

    override fun getOverlayData(): HashMap<TagResult, View> = mOverlayMap
    override fun getRemovalData(): HashMap<TagResult, View> = mRemovalMap
    override fun getCount(): Int = usersCount

    /**
     * Set only from AdvancedFilterLimitRefresh events whose limit is positive.
     */
    private var mMaxUsersLimitCount = 0


    /**
     * Built lazily so that mType and the intent are read only once the activity exists.
     */
    private val mAdapter by lazy { AdvancedTypesAdapter(this, supportFragmentManager, mType, isStrangerSelectable) }


    private val colorWhite by lazy { ContextCompat.getColor(this, R.color.color_ffffff) }
    private val colorPositive by lazy { attrColor(this, R.attr.TP_color_normal) }
    private val colorNegative by lazy { ContextCompat.getColor(this, R.color.color_9b9b9b) }

    private val tagColorCust = Color.parseColor("#666666")

    private val iconRemove: Drawable? by lazy { ContextCompat.getDrawable(this, R.drawable.tagsgroup_remove) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.finocontacts_activity_advanced_filter)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        initToolBar(toolbar, null)

        setTitleIcon()
        // Must run before any tag is created, because createTag inserts each chip just before the
        // last child of the flow layout, which is the control button added here.
        initControlButton()
        initConfirmButton()
        initCheckBox()
        initMask()
        initCountText()
        userLimitCountObserver()

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = mAdapter
        // Keeps up to two pages on each side of the current one alive, so they keep their state
        // while the user pages.
        viewPager.offscreenPageLimit = 2

    }


    private fun setTitleIcon() {
        val icon = findViewById<ImageView>(R.id.titleIcon)
        icon.setOnClickListener {
            alert(Appcompat, tips, "高级筛选") {
                negativeButton("确定") { }
            }
                .show()
        }
    }


    /**
     * Inflates the Edit/Finish button for each area and appends it as the only child of that
     * area's flow layout. Every later chip is inserted in front of it.
     */
    private fun initControlButton() {
        mOverlayButton = layoutInflater.inflate(R.layout.finocontacts_button_adv_filter_control, flowLayoutOverlay, false) as TextView
        mOverlayButton.setOnClickListener { v ->

            val button = v as TextView

            // Entering overlay mode sets the button to finish, lets the masks lock the removal
            // area, bottom and bar, and shows the remove icon on every overlay chip.
            if (mSelectingMode == SELECTING_MODE_DEFAULT) {

                mSelectingMode = SELECTING_MODE_OVERLAY

                button.setText(R.string.fc_finish)
                button.setTextColor(colorWhite)

                RxBus.post(AdvancedModeNotify())

                changeMasks()
                // Removal stays enabled only while the overlay area holds at least one tag,
                // because an empty overlay leaves nothing to subtract from.
                mRemovalButton.isEnabled = mOverlayMap.size > 0

                mOverlayMap.values.forEach { p ->
                    val cancelIcon = p.findViewById<ImageView>(R.id.tagIcon)
                    cancelIcon.visibility = View.VISIBLE
                }
            } else if (mSelectingMode == SELECTING_MODE_OVERLAY) {

                mSelectingMode = SELECTING_MODE_DEFAULT

                button.setText(R.string.edit)
                button.setTextColor(colorWhite)

                RxBus.post(AdvancedModeNotify())

                changeMasks()
                mRemovalButton.isEnabled = mOverlayMap.size > 0

                mOverlayMap.values.forEach { p ->
                    val cancelIcon = p.findViewById<ImageView>(R.id.tagIcon)
                    cancelIcon.visibility = View.GONE
                }
            }

        }
        flowLayoutOverlay.addView(mOverlayButton)

        mRemovalButton = layoutInflater.inflate(R.layout.finocontacts_button_adv_filter_control, flowLayoutRemoval, false) as TextView
        // Stays disabled until the overlay button is toggled while tags are present.
        mRemovalButton.isEnabled = false
        // Clicks are ignored when the overlay area is empty, unless the area is already in removal
        // mode. This way the user can always leave removal mode.
        mRemovalButton.setOnClickListener { v ->

            if (mOverlayMap.size == 0 && mSelectingMode != SELECTING_MODE_REMOVAL) return@setOnClickListener

            val button = v as TextView

            if (mSelectingMode == SELECTING_MODE_DEFAULT) {

                mSelectingMode = SELECTING_MODE_REMOVAL

                button.setText(R.string.fc_finish)
                button.setTextColor(colorWhite)

                RxBus.post(AdvancedModeNotify())

                changeMasks()

                mRemovalMap.values.forEach { p ->
                    val cancelIcon = p.findViewById<ImageView>(R.id.tagIcon)
                    cancelIcon.visibility = View.VISIBLE
                }
            } else if (mSelectingMode == SELECTING_MODE_REMOVAL) {

                mSelectingMode = SELECTING_MODE_DEFAULT

                button.setText(R.string.edit)
                button.setTextColor(colorWhite)

                RxBus.post(AdvancedModeNotify())

                changeMasks()

                mRemovalMap.values.forEach { p ->
                    val cancelIcon = p.findViewById<ImageView>(R.id.tagIcon)
                    cancelIcon.visibility = View.GONE
                }
            }

        }
        flowLayoutRemoval.addView(mRemovalButton)
    }


    private fun initConfirmButton() {
        confirm.setOnClickListener {

            // In group-creation mode, confirm does nothing while an area is being edited. It acts
            // only in default mode.
            when (mType) {
                TYPE_TAGS_CREATE_GROUP -> {

                    if (mSelectingMode == SELECTING_MODE_DEFAULT) {

                        // Users without a toFcid are dropped, and the rest become the member id
                        // list for room creation.
                        val users = getUsersSelected().filter { p -> p.toFcid != null }.map { p -> p.toFcid  ?: "" }

                        // Request code 1 is what onActivityResult matches to finish this screen
                        // once room creation reports success. currentSession is asserted non-null
                        // here.
                        ARouter.getInstance()
                            .build("/finoroom/createRoomSettingActivity")
                            .withString("userId", ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId)
                            .withBoolean("FINISH_WHEN_ADD_REMOVE", true)
                            .withStringArrayList("members", ArrayList(users))
                            .navigation(this, 1)
                    }

                }
                TYPE_TAGS_FOR_RESULTS -> {

                    // Returns the same set that is counted on screen, as a parcelable list under
                    // EXTRA_TAGS_FOR_RESULT.
                    val users = getUsersSelected()

                    val intent = Intent()
                        .putParcelableArrayListExtra(EXTRA_TAGS_FOR_RESULT, users)

                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

        }
    }


    private fun initCheckBox() {

        removalCheckBox.setOnClickListener { countNumber() }
        removalTextHint.setOnClickListener {
            // The hint text flips its checkbox by hand and then recounts, so tapping the label
            // works like tapping the box.
            removalCheckBox.isChecked = !removalCheckBox.isChecked
            countNumber()
        }

        overlayCheckBox.setOnClickListener { countNumber() }
        overlayTextHint.setOnClickListener {
            overlayCheckBox.isChecked = !overlayCheckBox.isChecked
            countNumber()
        }

    }


    // The masks swallow all touches on the areas that are locked while editing
    private fun initMask() {
        removalMask.setOnTouchListener { _, _ -> true }
        overlayMask.setOnTouchListener { _, _ -> true }
        bottomMask.setOnTouchListener { _, _ -> true }
        barMask.setOnTouchListener { _, _ -> true }
    }


    /**
     * Overlay mode masks the removal area, bottom and bar. Removal mode masks the overlay area,
     * bottom and bar. Default hides all four. Because modes only change by way of default, the
     * overlay branch never needs to hide the overlay mask.
     */
    private fun changeMasks() {
        if (mSelectingMode == SELECTING_MODE_DEFAULT) {

            overlayMask.visibility = View.GONE
            removalMask.visibility = View.GONE
            bottomMask.visibility = View.GONE
            barMask.visibility = View.GONE

        } else if (mSelectingMode == SELECTING_MODE_OVERLAY) {

            removalMask.visibility = View.VISIBLE
            bottomMask.visibility = View.VISIBLE
            barMask.visibility = View.VISIBLE

        } else if (mSelectingMode == SELECTING_MODE_REMOVAL) {

            overlayMask.visibility = View.VISIBLE
            bottomMask.visibility = View.VISIBLE
            barMask.visibility = View.VISIBLE

        }
    }


    private fun initCountText() {
        number.setOnClickListener {
            // Tapping the count opens the result list only in group-creation mode. In result mode
            // it does nothing.
            if (mType == TYPE_TAGS_CREATE_GROUP) {
                TagsResultActivity.startCreateGroup(this, getUsersSelected(), TYPE_TAGS_CREATE_GROUP)
            }
        }
    }


    private fun userLimitCountObserver() {

        val limitObservable = RxBus
            .asObservable()
            .filter { p -> p is AdvancedFilterLimitRefresh }
            .cast(AdvancedFilterLimitRefresh::class.java)

        // Only positive limits get through. The subscription ends with the activity lifecycle, and
        // the handler runs on the main thread, where it can touch views.
        limitObservable.bindToLifecycle(this)
            .filter { p -> p.limit > 0 }
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->

                mMaxUsersLimitCount = event.limit
                // Rewrites the confirm label with the current count.
                confirm.text = getString(R.string.confirm_with_count, usersCount)

            }
    }


    /**
     * A count of zero or less shows 0, greys the number and disables confirm. So an empty
     * selection can never be confirmed or returned.
     */
    private fun refreshView(count: Int) {
        usersCount = count
        if (usersCount > 0) {

            number.text = getString(R.string.finocontacts_selected_number, usersCount)
            number.setTextColor(colorPositive)

            confirm.isEnabled = true
            confirm.text = getString(R.string.confirm_with_count, usersCount)

        } else {

            number.text = getString(R.string.finocontacts_selected_number, 0)
            number.setTextColor(colorNegative)

            confirm.isEnabled = false
            confirm.text = getString(R.string.confirm_with_count, 0)

        }
    }

    private fun countNumber() {
        // Besides the total, this refreshes both area counters, which getUsersSelected writes as a
        // side effect.
        refreshView(getUsersSelected().size)
    }


    // A checked box takes the intersection of the area's tags, otherwise their union;
    // the removal users are then taken out of the overlay users
    private fun getUsersSelected(): ArrayList<TagUser> {

        val checkedOverlay = HashSet<TagUser>()
        val checkedRemoval = HashSet<TagUser>()

        // Example: tags A={u1,u2,u3} and B={u2,u3,u4} give {u2,u3} when checked and {u1,u2,u3,u4}
        // when not. A removal set of {u3} then leaves {u2} or {u1,u2,u4}. The first entry seeds
        // the set and later ones narrow it, so a null result in the first entry leaves the set
        // empty. Users are matched by TagUser equality.
        if (overlayCheckBox.isChecked) {
            mOverlayMap.entries.forEachIndexed { index, map ->
                if (index == 0) {
                    map.key.result?.let { checkedOverlay.addAll(it) }
                } else {
                    map.key.result?.let { checkedOverlay.retainAll(it) }
                }
            }
            // The overlay counter shows the area's own total before removal users are subtracted.
            overlayText.text = getString(R.string.finocontacts_adv_filter_overlay_count, checkedOverlay.size)
        } else {
            mOverlayMap.keys.forEach { p -> p.result?.let { checkedOverlay.addAll(it) } }
            overlayText.text = getString(R.string.finocontacts_adv_filter_overlay_count, checkedOverlay.size)
        }

        if (removalCheckBox.isChecked) {
            mRemovalMap.entries.forEachIndexed { index, map ->
                if (index == 0) {
                    map.key.result?.let { checkedRemoval.addAll(it) }
                } else {
                    map.key.result?.let { checkedRemoval.retainAll(it) }
                }
            }
            removalText.text = getString(R.string.finocontacts_adv_filter_removal_count, checkedRemoval.size)
        } else {
            mRemovalMap.keys.forEach { p -> p.result?.let { checkedRemoval.addAll(it) } }
            removalText.text = getString(R.string.finocontacts_adv_filter_removal_count, checkedRemoval.size)
        }

        // Subtracts only after both counters are written, so neither area counter reflects the
        // other area.
        checkedOverlay.removeAll(checkedRemoval)

        return ArrayList(checkedOverlay)
    }


    /**
     * Picks the button and the map from the current mode before resetting it, because after the
     * reset the check would always choose the removal side. Called from the home button only when
     * the mode is not default.
     */
    private fun resetSelecting() {

        val button = if (mSelectingMode == SELECTING_MODE_OVERLAY) {
            mOverlayButton
        } else {
            mRemovalButton
        }

        button.setText(R.string.edit)
        button.setTextColor(colorWhite)
        (if (mSelectingMode == SELECTING_MODE_OVERLAY) mOverlayMap else mRemovalMap).values.forEach { p ->
            val cancelIcon = p.findViewById<ImageView>(R.id.tagIcon)
            cancelIcon.visibility = View.GONE
        }

        mSelectingMode = SELECTING_MODE_DEFAULT
        changeMasks()

        RxBus.post(AdvancedModeNotify())

    }


    /**
     * Does nothing for a null or blank tag, for a tag already in the target area, or when
     * selectingMode is DEFAULT, because neither branch matches it.
     */
    private fun createTag(selectingMode: Int, result: TagResult?) {

        if (result == null || result.tag.isNullOrBlank()) return

        if (selectingMode == SELECTING_MODE_OVERLAY) {

            if (mOverlayMap.containsKey(result)) return

            val flowLayout = layoutInflater.inflate(R.layout.finocontacts_item_adv_filter_tag_preview, flowLayoutOverlay, false)

            val cancelIcon = flowLayout.findViewById<ImageView>(R.id.tagIcon)
            cancelIcon.setImageDrawable(iconRemove)
            cancelIcon.visibility = if (selectingMode != SELECTING_MODE_DEFAULT) View.VISIBLE else View.GONE

            val text = flowLayout.findViewById<TextView>(R.id.tagText)
            // The chip label uses the tag name and its user count, which is 0 when result is null.
            text.text = getString(R.string.finocontacts_adv_filter_preview_tag, result.tag ?: "", result.result?.size ?: 0)
            // Custom and system tags get the grey text and the custom background. Other types keep
            // the layout defaults.
            if (result.type == TagResult.TAG_RESULT_TYPE_CUST || result.type == TagResult.TAG_RESULT_TYPE_SYS) {
                text.setTextColor(tagColorCust)
                text.background = ContextCompat.getDrawable(this, R.drawable.finocontacts_shape_tags_cust)
            }

            // Each tap reads the live mSelectingMode, not the mode at creation. In default mode it
            // previews the tag's users. In overlay mode it removes the chip and its map entry and
            // recounts. While the removal area is being edited, a tap does nothing.
            flowLayout.setOnClickListener { v ->

                if (mSelectingMode == SELECTING_MODE_DEFAULT) {
                    TagsUsersPreviewActivity.start(this, result.result ?: arrayListOf(), result.tag)
                } else if (mSelectingMode == SELECTING_MODE_OVERLAY) {
                    flowLayoutOverlay.removeView(v)
                    mOverlayMap.remove(result)
                    RxBus.post(AdvancedModeNotify())
                    countNumber()
                }

            }

            mOverlayMap[result] = flowLayout
            countNumber()

            // The control button is the last child, so inserting at childCount - 1 keeps it at the
            // end. Example: with two chips plus the button, childCount is 3 and the new chip goes
            // to index 2, just before the button.
            val last = flowLayoutOverlay.childCount - 1
            flowLayoutOverlay.addView(flowLayout, last)
            // Delayed so that the scroll runs after the new chip has been laid out.
            scrollOverlay.postDelayed({ scrollOverlay.fullScroll(View.FOCUS_DOWN) }, 50)

        } else if (selectingMode == SELECTING_MODE_REMOVAL) {

            // Mirrors the overlay branch, using mRemovalMap and flowLayoutRemoval.
            if (mRemovalMap.containsKey(result)) return

            val flowLayout = layoutInflater.inflate(R.layout.finocontacts_item_adv_filter_tag_preview, flowLayoutRemoval, false)

            val cancelIcon = flowLayout.findViewById<ImageView>(R.id.tagIcon)
            cancelIcon.setImageDrawable(iconRemove)
            cancelIcon.visibility = if (selectingMode != SELECTING_MODE_DEFAULT) View.VISIBLE else View.GONE

            val text = flowLayout.findViewById<TextView>(R.id.tagText)
            text.text = getString(R.string.finocontacts_adv_filter_preview_tag, result.tag ?: "", result.result?.size ?: 0)
            if (result.type == TagResult.TAG_RESULT_TYPE_CUST || result.type == TagResult.TAG_RESULT_TYPE_SYS) {
                text.setTextColor(tagColorCust)
                text.background = ContextCompat.getDrawable(this, R.drawable.finocontacts_shape_tags_cust)
            }

            // Removal chips delete themselves only while the removal area is in edit mode.
            flowLayout.setOnClickListener { v ->

                if (mSelectingMode == SELECTING_MODE_DEFAULT) {
                    TagsUsersPreviewActivity.start(this, result.result ?: arrayListOf(), result.tag)
                } else if (mSelectingMode == SELECTING_MODE_REMOVAL) {
                    flowLayoutRemoval.removeView(v)
                    mRemovalMap.remove(result)
                    RxBus.post(AdvancedModeNotify())
                    countNumber()
                }

            }

            mRemovalMap[result] = flowLayout
            countNumber()

            val last = flowLayoutRemoval.childCount - 1
            flowLayoutRemoval.addView(flowLayout, last)
            scrollRemoval.postDelayed({ scrollRemoval.fullScroll(View.FOCUS_DOWN) }, 50)

        }
    }


    override fun onBackPressed() {
        // Asks before leaving whenever the last count was positive. Tags that select no users
        // leave without asking.
        if (usersCount > 0) {
            alert(Appcompat,"离开当前页面，已选择标签将会清空，是否确定？", "离开页面"){
                positiveButton(R.string.confirm) { finish() }
                negativeButton(R.string.cancel) { }
            }.show()
        } else {
            finish()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                // Home first leaves edit mode without leaving the screen. Otherwise it asks for
                // confirmation when either area holds tags, even ones that select no users, and it
                // finishes at once when both areas are empty.
                when {
                    mSelectingMode != SELECTING_MODE_DEFAULT -> resetSelecting()
                    mOverlayMap.isNotEmpty() || mRemovalMap.isNotEmpty() -> {
                        alert(Appcompat,"离开当前页面，已选择标签将会清空，是否确定？", "离开页面"){
                            positiveButton(R.string.confirm) { finish() }
                            negativeButton(R.string.cancel) { }
                        }.show()
                    }
                    else -> finish()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only successful results are handled. The screen then finishes with RESULT_OK and no
        // data.
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == 1 || requestCode == REQUEST_CODE_TAGS_BATCH_FORWARD) {
            setResult(Activity.RESULT_OK)
            finish()
        }

    }


    /**
     * Each pick goes to whichever area is in edit mode. In default mode, createTag drops it.
     */
    override fun onSelected(result: TagResult?) {
        createTag(mSelectingMode, result)
    }

    override fun toPreview(list: java.util.ArrayList<TagUser>, tag: String?) {
        TagsUsersPreviewActivity.start(this, list, tag)
    }

}
