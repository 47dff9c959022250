/*
 * While skipMutedResponse is true, rule updates are ignored; otherwise the switch refresh is
 * posted with runOnUiThread.
 */
package com.syvonix.finochatmessage.detail.view

import org.gallarel.androidsdk.util.BingRulesManager

/*
 当免打扰发生变化时，刷新打扰开关
*/
class MuteRulesListener(val activity: RoomDetailActivity): BingRulesManager.onBingRulesUpdateListener {

    override fun onBingRulesUpdate() {
        if (!activity.skipMutedResponse) {
            activity.runOnUiThread(MuteRulesRunnable(this))
        }
    }
}
