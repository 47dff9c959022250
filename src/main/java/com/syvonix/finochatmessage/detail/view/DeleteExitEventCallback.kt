/*
 * On confirm, kicks every room member whose user id differs from the session's own, sending one
 * kick request per member.
 */
package com.syvonix.finochatmessage.detail.view

import com.syvonix.finochat.modules.room.detail.tools.PromptDialogFragment

/*
点击确定是，提示删除和退出群组，回调此类，判断是否确定退出
如果确定，判断是否是当前用户，如果不是，移除改用户
*/
class DeleteExitEventCallback(val activity : RoomDetailActivity) : PromptDialogFragment.EventCallback {

    override fun onClose(confirm: Boolean) {
        if (confirm) {
            // One callback instance serves every kick, so mRootLeavingRoom ends up holding
            // whichever kick reply arrives last.
            val apiCallback = KickMemberApiCallback(this)
            for (member in activity.mRoom.members) {
                if (member.userId != activity.mSession.myUserId) {
                    activity.mRoom.kick(member.userId, apiCallback)
                }
            }
        }
    }

}
