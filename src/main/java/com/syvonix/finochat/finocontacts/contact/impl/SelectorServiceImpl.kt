/*
 * Turns each SelectorService request into a screen launch: picking contacts, adding members,
 * creating rooms, grouping by tag or forwarding a message. Most methods hand their arguments to a
 * static entry point on SelectorActivity, TagsTypesActivity or ForwardActivity. The two
 * single-choice pickers build the SelectorActivity Intent themselves and start it for a result, so
 * the chosen contact comes back to the caller's onActivityResult under the given requestCode. The
 * class keeps no state, so calls can come in any order.
 */
package com.syvonix.finochat.finocontacts.contact.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.finochat.finocontacts.R
import com.syvonix.finochat.finocontacts.contact.contacts.views.SelectorActivity
import com.syvonix.finochat.finocontacts.contact.forward.view.ForwardActivity
import com.syvonix.finochat.finocontacts.contact.tags.ordinary.views.TagsTypesActivity
import com.syvonix.finochat.finocontactsapi.ForwardCallback
import com.syvonix.finochat.finocontactsapi.SelectorService
import com.syvonix.finochat.model.forward.ForwardContent

class SelectorServiceImpl : SelectorService {

    /**
     * enableSelectSelf is nullable in this overload but is unwrapped with !!, so callers must pass
     * a non-null value or a NullPointerException is thrown before any screen opens.
     */
    override fun selectForResult(activity: Activity, userIds: ArrayList<String>, names: ArrayList<String>,
                                 requestCode: Int, enableStranger: Boolean, enableSelectSelf: Boolean?) {
        SelectorActivity.selectForResult(activity, userIds, names, enableStranger, enableSelectSelf!!, requestCode)
    }

    /**
     * This overload always lets strangers be selected by passing true for that flag.
     */
    override fun selectForResult(activity: Activity, userIds: ArrayList<String>, names: ArrayList<String>,
                                 requestCode: Int, enableSelectSelf: Boolean) {
        SelectorActivity.selectForResult(activity, userIds, names, true, enableSelectSelf, requestCode)
    }

    override fun selectForResultSingle(activity: Activity, requestCode: Int, enableStranger: Boolean?) {
        // Opens SelectorActivity in single-choice mode with a "select contacts" title and an empty
        // preselected id list, and forwards enableStranger unchanged.
        val intent = Intent(activity, SelectorActivity::class.java)
            .putExtra("EXTRA_TITLE", activity.getString(R.string.select_contacts))
            .putExtra("EXTRA_STATUS", SelectorActivity.EXTRA_STATUS_SINGLE_CHOOSE)
            .putExtra("EXTRA_STRANGER_SELECTABLE", enableStranger)
            .putStringArrayListExtra("EXTRA_USERS_ID", arrayListOf())
        activity.startActivityForResult(intent, requestCode)
    }

    override fun addMembers(context: Context, roomId: String) {
        SelectorActivity.addMembers(context, roomId)
    }

    override fun addMembersShareChannel(context: Context, roomId: String) {
        SelectorActivity.addMembersSharedChannel(context, roomId)
    }

    override fun createRoom(context: Context) {
        SelectorActivity.createRoom(context)
    }

    override fun createGroupByTag(activity: Activity) {
        TagsTypesActivity.startForResult(activity, 1, -1)
    }

    override fun forwardMessage(context: Context, content: String?, callback: ForwardCallback?) {
        // The raw content string is wrapped in ForwardContent, and the callback, which may be
        // null, is handed to ForwardActivity as is.
        ForwardActivity.start(context, ForwardContent(content), callback)
    }

    override fun selectForBusinessCard(activity: Activity, requestCode: Int) {
        // Like selectForResultSingle, but with the business-card single-choice status and title.
        // Strangers can always be picked, and no preselected id list is added.
        val intent = Intent(activity, SelectorActivity::class.java)
            .putExtra("EXTRA_TITLE", activity.getString(R.string.send_business_card))
            .putExtra("EXTRA_STATUS", SelectorActivity.EXTRA_STATUS_SINGLE_CHOOSE_BUSINESS_CARD)
            .putExtra("EXTRA_STRANGER_SELECTABLE", true)
        activity.startActivityForResult(intent, requestCode)
    }

    override fun createRoomFromRoom(activity: Activity, roomId: String, filterMyself: Boolean, requestCode: Int?) {
        // requestCode may be null and is passed through unchanged.
        SelectorActivity.createRoomFromRoom(activity, roomId, filterMyself, requestCode)
    }

    /**
     * Does nothing: this class holds no state to set up.
     */
    override fun init(context: Context?) {
    }

}
