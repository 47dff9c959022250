/*
 * Binds an animated expandable contacts list. refresh replaces the group list, and the list view
 * then asks for headers and child rows by position. Each group's groupType string decides how its
 * children are counted, fetched and bound: friend contacts, fixed sub-groups, organization
 * branches followed by users, or header-only entries. The selection mode (NONE, SINGLE, MULTI)
 * decides what a tap does: open a profile or page, report one pick, or toggle a checkbox. SINGLE
 * and MULTI rows, and selectable branch taps, call mCallback, which init sets only when the
 * hosting activity implements ContactsCallback.
 */
package com.syvonix.finochat.finocontacts.contact.contacts.adapter

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.IntDef
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import com.bumptech.glide.Glide
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsCallback
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsNewFriendHolder
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsNewFriendWrapper
import com.syvonix.finochat.finocontacts.contact.contacts.model.ContactsViewHolder
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationActivity
import com.syvonix.finochat.finocontacts.contact.organization.view.OrganizationFragment
import com.syvonix.finochat.finocontacts.contact.relationship.profile.views.BaseInfoActivity
import com.syvonix.finochat.model.contact.ContactGroupWrapper
import com.syvonix.finochat.model.contact.branch.BranchesList
import com.syvonix.finochat.modules.common.WebViewActivity
import com.syvonix.finochat.repository.DbService
import com.syvonix.finochat.repository.contacts.RemarkManager
import com.syvonix.finochat.repository.image.loader.ImageLoaders
import com.syvonix.finochat.repository.image.loader.ImageOptions
import com.syvonix.finochat.services.ServiceFactory
import com.syvonix.utility.utils.attrColor
import com.syvonix.utility.views.AnimatedExpandableListView
import org.jetbrains.anko.dip

/**
 * The mode is fixed for the adapter's lifetime. Callback-derived state such as candidates,
 * selectability flags and the friend list is read once, here in construction.
 */
class ContactsAdapter(
    val activity: Activity,
    @SELECTABLE private val mSelectable: Int
) : AnimatedExpandableListView.AnimatedExpandableListAdapter() {

    /**
     * Limits mSelectable to the three mode constants below at the annotation level. It adds no
     * runtime check.
     */
    @IntDef(NONE, SINGLE, MULTI)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class SELECTABLE

    companion object {
        const val NONE = 0
        const val SINGLE = 1
        const val MULTI = 2
        /**
         * A user whose state equals this value gets a greyed name. Instead of opening or being
         * picked, the row shows a "user not yet activated" toast.
         */
        private const val CODE_USER_NOT_AVAILABLE = -10000L
    }

    /**
     * Ten dp in pixels. It is used as the start margin of a header's bottom line for
     * "GROUP_NEW_FRIEND_DEF" and "GroupFix". Every other header resets that margin to 0.
     */
    private val mDp10 = activity.dip(10)
    private val mInflater = activity.layoutInflater
    private val groups = ArrayList<ContactGroupWrapper>()
    private val color = attrColor(activity, R.attr.TP_color_normal)
    /**
     * Tint built from the themed colour. It is applied only to the "GroupContact" header icon;
     * other headers clear the tint because header views are recycled.
     */
    private val colorList = ColorStateList.valueOf(color)
    private lateinit var mCallback: ContactsCallback
    /**
     * Ids that start out checked. setMultiChildView restores each row's checkbox from this list,
     * so a re-bound row keeps its checked look.
     */
    private var mCandidatesList: List<String>? = null
    private var mUnSelectable: Drawable? = null
    /**
     * When false, MULTI rows whose id is not in mAllFriends are disabled. The flag is also passed
     * to nested organization fragments.
     */
    var isStrangerSelectable: Boolean = true
        private set

    /**
     * When false, the current session user's row is disabled in MULTI mode.
     */
    var isMeSelectable: Boolean = true
        private set

    /**
     * Friend ids from the local contacts store. It is filled only when strangers are not
     * selectable, because only that check in setMultiChildView reads it.
     */
    private val mAllFriends = arrayListOf<String>()

    /**
     * The lazy values skip synchronization; they are read only while binding rows.
     */
    private val availableColor by lazy(LazyThreadSafetyMode.NONE) {
        ContextCompat.getColor(activity, R.color.color_3c3c3c)
    }

    private val unavailableColor by lazy(LazyThreadSafetyMode.NONE) {
        ContextCompat.getColor(activity, R.color.color_c3c5c4)
    }

    init {
        if (activity is ContactsCallback) {
            mCallback = activity
            mCandidatesList = mCallback.candidatesList()
            mUnSelectable = ContextCompat.getDrawable(activity, R.drawable.ic_checkbox_uncheckable)
            isStrangerSelectable = mCallback.isStrangerSelectable()
            isMeSelectable = mCallback.isMeSelectable()

            // The friend list is copied once here. Contacts stored later are not seen by this
            // adapter instance.
            if (!isStrangerSelectable) {
                val friends = DbService.getLocalContacts()
                mAllFriends.addAll(friends.map { it.toFcid })
            }
        }
    }

    /**
     * Two header layouts exist: the new-friend header and the regular contacts header.
     */
    override fun getGroupTypeCount(): Int {
        return 2
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        val group = groups[groupPosition]
        // Children are resolved by group type. Contacts come from contacts, fixed groups from the
        // object list, and dynamic groups from branches then users. "GroupCreateByTags" returns
        // the group itself, and unknown types return 0.
        return when (group.groupType) {
            "GroupContact" -> group.contacts[childPosition]
            "GroupFix" -> {
                (group.`object` as List<*>)[childPosition] as ContactGroupWrapper
            }
            "GroupDynamic" -> {
                val branchesList = groups[groupPosition].items
                // Branches occupy the first positions and users follow. For example, with 3
                // branches and 2 users, positions 0–2 are branches and position 4 maps to users[4
                // - 3] = users[1].
                if (childPosition <= branchesList.branches.size - 1) {
                    branchesList.branches[childPosition]
                } else {
                    branchesList.users[childPosition - branchesList.branches.size]
                }
            }
            "GroupCreateByTags" -> group
            else -> 0
        }
    }

    /**
     * Ids are plain positions, consistent with hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getRealChildrenCount(groupPosition: Int): Int {
        val group = groups[groupPosition]
        // "GroupExtContact" and "GroupCreateByTags" report no children, so they behave as
        // header-only rows. A null contacts, object or items counts as 0.
        return when (group.groupType) {
            "GroupContact" -> group.contacts?.size ?: 0
            "GroupFix" -> group.`object`?.let { (it as List<*>).size } ?: 0
            "GroupExtContact" -> 0
            "GroupDynamic" -> groups[groupPosition].items?.count ?: 0
            "GroupCreateByTags" -> 0
            else -> 0
        }
    }

    override fun getGroup(groupPosition: Int): Any {
        return groups[groupPosition]
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val group = groups[groupPosition]
        // New-friend headers always inflate a fresh layout and ignore convertView. Such a group
        // must be a ContactsNewFriendWrapper for the cast below.
        if (group.groupType == "GROUP_NEW_FRIEND_TRUE") {
            val header =
                mInflater.inflate(
                    R.layout.finocontacts_item_contacts_new_friend_header,
                    parent, false
                )
            val holder = ContactsNewFriendHolder(header)
            group as ContactsNewFriendWrapper
            holder.onBind(group.summary, group.badgeCount)
            return header
        } else {
            var holder: ContactsViewHolder
            var view = convertView
            val tag = convertView?.tag
            // A recycled view is reused only when its tag already holds a ContactsViewHolder;
            // anything else gets a fresh header layout.
            if (convertView == null || tag !is ContactsViewHolder) {
                view = mInflater.inflate(
                    R.layout.finocontacts_item_contacts_header,
                    parent, false
                )
                holder = ContactsViewHolder(view)
            } else {
                holder = tag
            }
            // Binding happens in the private overload, which resets shared header state before
            // applying the group type.
            getGroupView(holder, groupPosition, isExpanded)
            return view!!
        }
    }

    override fun getRealChildView(
        groupPosition: Int,
        childPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val holder: ContactsViewHolder
        val view: View
        // A recycled child view is expected to carry its ContactsViewHolder as the tag.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.finocontacts_item_contacts, parent, false)
            holder = ContactsViewHolder(view)
        } else {
            view = convertView
            holder = view.tag as ContactsViewHolder
        }

        val item = groups[groupPosition]
        val items = item.items

        // The bottom line shows only when the third flag is false.
        holder.lineBottom.visibility = if (isExpanded) View.GONE else View.VISIBLE
        // Recycled rows may carry a capital letter or external mark from another row. Only the
        // "GroupContact" branch sets them again, so they are cleared first.
        holder.headerCapital?.also { it.isVisible = false }
        holder.externalMark?.also { it.text = "" }

        when (item.groupType) {
            "GroupFix" -> {
                (item.`object` as List<*>)[childPosition].also { group ->
                    group as ContactGroupWrapper
                    holder.itemView.isEnabled = true
                    holder.name.setTextColor(availableColor)
                    holder.name.text = group.groupDynamic.name
                    holder.checkBox.visibility = View.GONE
                    // The "mybots" sub-group opens the bot listing with id "-1" and loads a remote
                    // icon. Other fixed sub-groups load their local resId and use the listener
                    // stored on the group.
                    if (group.groupDynamic.type == "mybots") {
                        holder.itemView.setOnClickListener {
                            OrganizationActivity.startBotType(
                                activity,
                                "-1", "mybots", group.groupDynamic.name
                            )
                        }
                        // Clearing the tint lets the icon show its own colours.
                        ImageViewCompat.setImageTintList(holder.avatar, null)
                        loadImage(activity, group.groupDynamic.icon, holder.avatar)
                    } else {
                        ImageViewCompat.setImageTintList(holder.avatar, null)
                        loadImageRes(holder.avatar.context, group.resId, holder.avatar)
                        holder.itemView.setOnClickListener(group.listener)
                    }
                }
            }
            "GroupContact" -> {
                item.contacts[childPosition].also { contact ->
                    ImageLoaders.userAvatarLoader()
                        .loadByUserId(activity, contact.toFcid, holder.avatar)

                    // The resolved display name goes to the row and to onClicked in SINGLE mode.
                    // MULTI passes the raw contact.remark, and NONE passes contact.getRemark().
                    val remark =
                        RemarkManager.globalDisplayName(contact.toFcid, contact.remark)
                    holder.name.setTextColor(availableColor)
                    holder.name.text = remark

                    holder.botMark(contact.toFcid)
                    holder.externalMark(contact.toFcid)

                    // Only some row layouts have the capital-letter view. It becomes visible when
                    // chara is non-blank; otherwise it stays hidden from the reset above.
                    if (holder.headerCapital != null) {
                        contact.chara?.takeIf {
                            !it.isBlank()
                        }?.also {
                            holder.headerCapital!!.visibility = View.VISIBLE
                            holder.headerCapital!!.text = it
                        }
                    }

                    // NONE opens the profile and SINGLE reports the tap. MULTI hands the row to
                    // the shared checkbox logic.
                    when (mSelectable) {
                        NONE -> {
                            with(holder) {
                                checkBox.visibility = View.GONE
                                itemView.setOnClickListener {
                                    BaseInfoActivity.start(
                                        activity,
                                        contact.toFcid,
                                        contact.getRemark()
                                    )
                                }
                            }
                        }
                        SINGLE -> {
                            with(holder) {
                                checkBox.visibility = View.GONE
                                itemView.setOnClickListener {
                                    mCallback.onClicked(contact.toFcid, remark)
                                }
                            }
                        }
                        MULTI -> {
                            setMultiChildView(view, holder, contact.toFcid, contact.remark)
                        }
                    }
                }
            }
            "GroupDynamic" -> {
                // This uses the same branches-then-users split as getChild.
                if (childPosition <= items.branches.size - 1) {
                    dynamicBranches(items, holder, childPosition)
                } else {
                    dynamicUsers(items, holder, view, childPosition)
                }
            }
            else -> {
            }
        }
        return view
    }

    /**
     * A row tap flips the checkbox first and then notifies the callback. Unchecking calls
     * onRemoved; checking calls onClicked with the id and name.
     */
    private fun availableClickListener(
        holder: ContactsViewHolder,
        fcid: String,
        remark: String
    ) {
        holder.itemView.setOnClickListener {
            if (holder.checkBox.isChecked) {
                holder.checkBox.isChecked = false
                mCallback.onRemoved(fcid)
            } else {
                holder.checkBox.isChecked = true
                mCallback.onClicked(
                    fcid,
                    remark
                )
            }
        }
    }

    private fun setMultiChildView(
        view: View,
        holder: ContactsViewHolder,
        fcid: String,
        remark: String
    ) {
        holder.checkBox.visibility = View.VISIBLE
        // The box is unchecked before the cases run, so disabled rows never show a stale check
        // from a recycled view.
        holder.checkBox.isChecked = false

        // The first matching case wins. The order is: empty id, then non-friend when strangers are
        // blocked, then the current user when self is blocked, then members already joined. The
        // last two branches restore the checked state from the candidates.
        when {
            TextUtils.isEmpty(fcid) -> {
                view.isEnabled = false
                view.setOnClickListener(null)
                holder.checkBox.isEnabled = false
            }
            !isStrangerSelectable && !mAllFriends.contains(fcid) -> {
                view.isEnabled = false
                view.setOnClickListener(null)
                holder.checkBox.isEnabled = false
            }
            // A current session must exist here, because its user id is dereferenced directly.
            !isMeSelectable && fcid == ServiceFactory.getInstance().sessionManager.currentSession!!.myUserId -> {
                view.isEnabled = false
                view.setOnClickListener(null)
                holder.checkBox.isEnabled = false
            }
            // membersJoined must return a non-null list in MULTI mode. A joined member that is
            // also a candidate shows a checked but disabled box.
            mCallback.membersJoined()!!.contains(fcid) -> {
                view.isEnabled = false
                availableClickListener(holder, fcid, remark)
                holder.checkBox.isEnabled = false
                holder.checkBox.isChecked = mCandidatesList?.contains(fcid) ?: false
            }
            else -> {
                // The selectable case: the row and box are enabled, and the check comes from the
                // candidates.
                view.isEnabled = true

                availableClickListener(holder, fcid, remark)
                holder.checkBox.isEnabled = true
                holder.checkBox.isChecked = mCandidatesList?.contains(fcid) ?: false
            }
        }
    }

    /**
     * Loads a remote image reference into the view with the room avatar options.
     */
    private fun loadImage(context: Context, s: String?, view: ImageView) {
        Glide.with(context).load(s)
            .apply(ImageOptions.roomAvatarOptions)
            .into(view)
    }

    /**
     * Loads a local resource id as a bitmap with the same avatar options.
     */
    private fun loadImageRes(context: Context, resId: Int?, view: ImageView) {
        Glide.with(context).asBitmap().load(resId)
            .apply(ImageOptions.roomAvatarOptions)
            .into(view)
    }

    /**
     * 设置动态组织分支基本信息
     * 1. 名字
     * 2. 点击事件：进入子组织或打开链接
     */
    private fun dynamicBranches(
        branchesList: BranchesList,
        holder: ContactsViewHolder,
        index: Int
    ) {
        // An "href" branch opens its url only in NONE mode; selectable modes show a "selection not
        // supported" toast. "window" and "fold" branches open an organization screen in NONE mode.
        // In selectable modes they push an OrganizationFragment that carries both selectability
        // flags, so nested lists apply the same rules.
        branchesList.branches[index].also { branch ->
            holder.name.setTextColor(availableColor)
            holder.name.text = branch.name
            holder.checkBox.visibility = View.GONE
            loadImage(activity, branch.icon, holder.avatar)
            holder.itemView.isEnabled = true
            when (branch.onclick) {
                "href" -> {
                    when (mSelectable) {
                        NONE -> holder.itemView.setOnClickListener {
                            WebViewActivity.start(
                                activity,
                                branch.url
                            )
                        }
                        else -> holder.itemView.setOnClickListener {
                            Toast.makeText(
                                activity,
                                "不支持选择操作",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                "window", "fold" -> {
                    // The branch fields are captured before the listeners are built so each
                    // closure keeps this branch's values.
                    val branchId = branch.id
                    val branchType = branch.type
                    val branchName = branch.name
                    when (mSelectable) {
                        NONE -> holder.itemView.setOnClickListener {
                            OrganizationActivity.start(
                                activity,
                                branchId,
                                branchType,
                                branchName
                            )
                        }
                        else -> {
                            holder.itemView.setOnClickListener {
                                val fragment = OrganizationFragment.start(
                                    branchId,
                                    branchType,
                                    branchName,
                                    isStrangerSelectable,
                                    isMeSelectable
                                )
                                mCallback.pushFragment(fragment)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun dynamicUsers(
        branchesList: BranchesList,
        holder: ContactsViewHolder,
        view: View,
        index: Int
    ) {
        // The branch count is the offset into users. For example, index 5 with 3 branches reads
        // users[2].
        val userEntity = branchesList.branches.size
        branchesList.users[index - userEntity].also { user ->
            val nameColor = if (user.state == CODE_USER_NOT_AVAILABLE) {
                unavailableColor
            } else {
                availableColor
            }
            val globalDisplayName = RemarkManager.globalDisplayName(user.fcid, user.name)
            // When the lookup returns the id itself, no display name was resolved, so the user's
            // own name is shown. For example, a result equal to user.fcid shows user.name.
            if (globalDisplayName == user.fcid) {
                holder.name.text = user.name
            } else {
                holder.name.text = globalDisplayName
            }
            holder.name.setTextColor(nameColor)
            ImageLoaders.userAvatarLoader()
                .loadByUserId(activity, user.fcid, holder.avatar)
            // Unavailable users toast in every mode. SINGLE also skips onClicked for an empty id.
            // In MULTI, an unavailable user shows an unchecked box; other users go through
            // setMultiChildView.
            when (mSelectable) {
                NONE -> {
                    with(holder) {
                        checkBox.visibility = View.GONE
                        itemView.setOnClickListener {
                            if (user.state == CODE_USER_NOT_AVAILABLE) {
                                Toast.makeText(
                                    activity,
                                    "用户尚未激活",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                BaseInfoActivity.start(
                                    activity,
                                    user.fcid,
                                    user.name,
                                    user.state,
                                    false,
                                    user.roomId
                                )
                            }
                        }
                    }
                }
                SINGLE -> {
                    with(holder) {
                        checkBox.visibility = View.GONE
                        itemView.setOnClickListener {
                            if (user.state == CODE_USER_NOT_AVAILABLE) {
                                Toast.makeText(
                                    activity,
                                    "用户尚未激活",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                if (!TextUtils.isEmpty(user.fcid)) {
                                    mCallback.onClicked(user.fcid, user.name)
                                }
                            }
                        }
                    }
                }
                MULTI -> {
                    if (user.state == CODE_USER_NOT_AVAILABLE) {
                        with(holder) {
                            itemView.setOnClickListener {
                                Toast.makeText(activity, "用户尚未激活", Toast.LENGTH_SHORT).show()
                            }
                            checkBox.run {
                                visibility = View.VISIBLE
                                isChecked = false
                            }
                        }
                    } else {
                        setMultiChildView(view, holder, user.fcid, user.name)
                    }
                }
            }
        }
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * A null argument keeps the current data. Otherwise the groups are copied into the adapter's
     * own list, so later changes to the passed collection take effect only on the next refresh.
     */
    fun refresh(data: Collection<ContactGroupWrapper>?) {
        if (data == null) {
            return
        }

        groups.clear()
        groups.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Header views are recycled across group types, so the submenu, checkbox, external mark,
     * divider and line margin are reset on every bind before the type-specific setup.
     */
    private fun getGroupView(
        holder: ContactsViewHolder,
        groupPosition: Int,
        isExpanded: Boolean
    ) {
        val group = groups[groupPosition]
        val groupType: String? = group.groupType
        holder.submenu.visibility = View.GONE
        holder.checkBox.visibility = View.GONE
        holder.externalMark?.also { it.text = "" }

        val tagFix = groupType == "GroupFix"

        val appConfig = ServiceFactory.getInstance().options.appConfig
        val isOpenNewChat = appConfig.contact.newChat

        // The divider is hidden only for "GroupFix" headers while the app config enables new chat.
        holder.divider.visibility = if (tagFix && isOpenNewChat) View.GONE else View.VISIBLE
        (holder.lineBottom.layoutParams as ViewGroup.MarginLayoutParams).also {
            // The margin starts at 0; "GROUP_NEW_FRIEND_DEF" and "GroupFix" then set it to mDp10.
            it.marginStart = 0
        }
        when (groupType) {
            "GroupContact" -> {
                with(holder) {
                    // The line shows only for an expanded friends group with at least one contact.
                    lineBottom.visibility = if (isExpanded &&
                        (group.contacts?.size ?: 0) != 0
                    ) View.VISIBLE else View.GONE
                    name.text = activity.getString(R.string.my_friend)
                    ImageViewCompat.setImageTintList(avatar, colorList)
                    val resId = R.drawable.sdk_contacts_ic_myfriend
                    loadImageRes(activity, resId, avatar)
                }
            }
            "GROUP_NEW_FRIEND_DEF" -> {
                // This new-friend variant uses the regular header layout, unlike
                // "GROUP_NEW_FRIEND_TRUE", which has its own layout.
                with(holder) {
                    lineBottom.visibility = View.VISIBLE
                    (lineBottom.layoutParams as ViewGroup.MarginLayoutParams).also {
                        it.marginStart = mDp10
                    }
                    name.text = group.groupDynamic.name
                    ImageViewCompat.setImageTintList(avatar, null)
                    loadImageRes(activity, group.resId, avatar)
                }
            }
            "GroupFix" -> {
                with(holder) {
                    (lineBottom.layoutParams as ViewGroup.MarginLayoutParams).also {
                        it.marginStart = mDp10
                    }
                    // For fixed groups, the line is hidden when items has a non-zero count and
                    // shown otherwise.
                    lineBottom.visibility = if ((group.items?.count ?: 0) != 0)
                        View.GONE
                    else
                        View.VISIBLE

                    name.text = group.groupDynamic.name
                    ImageViewCompat.setImageTintList(avatar, null)
                    val resId = group.resId
                    loadImageRes(activity, resId, avatar)
                }
            }
            "GroupDynamic" -> {
                with(holder) {
                    // The line shows only when the group is expanded and its items exist with a
                    // non-zero count.
                    lineBottom.visibility = if (isExpanded &&
                        group.items != null &&
                        group.items.count != 0
                    ) View.VISIBLE else View.GONE
                    name.text = group.groupDynamic.name
                    val submenu = group.groupDynamic.submenu
                    // The submenu link appears only in NONE mode, and only when the submenu has
                    // both a non-blank name and a non-blank url.
                    if (mSelectable != NONE || submenu == null || submenu.name.isNullOrBlank() || submenu.url.isNullOrBlank()) {
                        holder.submenu.visibility = View.GONE
                    } else {
                        holder.submenu.visibility = View.VISIBLE
                        holder.submenu.text = submenu.name
                        holder.submenu.setOnClickListener {
                            WebViewActivity.start(
                                activity,
                                submenu.url
                            )
                        }
                    }

                    ImageViewCompat.setImageTintList(avatar, null)
                    loadImage(activity, group.groupDynamic.icon, holder.avatar)
                }
            }
            "GroupExtContact" -> {
                with(holder) {
                    name.text = activity.getString(R.string.external_contacts)
                    ImageViewCompat.setImageTintList(avatar, null)
                    val resId = R.drawable.sdk_contacts_ic_external
                    loadImageRes(activity, resId, avatar)
                }
            }
            "GroupInject" -> {
                with(holder) {
                    lineBottom.visibility = View.GONE
                    name.text = group.groupDynamic.name
                    val icon = group.groupDynamic.icon
                    ImageViewCompat.setImageTintList(avatar, null)
                    // A non-blank remote icon is preferred; otherwise the local resId is loaded.
                    if (icon.isNullOrBlank()) {
                        loadImageRes(activity, group.resId, avatar)
                    } else {
                        loadImage(activity, icon, avatar)
                    }
                }
            }
            "GroupCreateByTags" -> {
                with(holder) {
                    // Tag-created groups never show a bottom line, and they report no children.
                    lineBottom.visibility = View.GONE
                    name.text = group.groupDynamic.name
                    ImageViewCompat.setImageTintList(avatar, null)
                    loadImageRes(activity, group.resId, avatar)
                }
            }
        }
    }
}
