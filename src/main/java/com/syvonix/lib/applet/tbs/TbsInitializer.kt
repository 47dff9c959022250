/*
 * Prepares the X5 web core through QbSdk. initTbs first checks whether X5 can already load, and if
 * so it stops unless forced; otherwise it resets the SDK. In every case that continues, it allows
 * downloads off Wi-Fi, registers a download listener, and starts environment initialization with a
 * pre-init callback. The nested listener and callback only log what they receive under the shared
 * tag.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context
import com.syvonix.lib.applet.client.FinAppTrace
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener

class TbsInitializer(private val context: Context) {


    fun initTbs(forceInit:Boolean = false) {

        // Cases: loadable and not forced returns at once; loadable and forced initializes without
        // a reset; not loadable resets, then initializes.
        val isCanLoadX5 = QbSdk.canLoadX5(context)
        FinAppTrace.d(TAG,"Tbs canLoadX5 : $isCanLoadX5")
        if (isCanLoadX5) {
            if (!forceInit){
                return
            }
        }else{
            QbSdk.reset(context)
        }

        QbSdk.setDownloadWithoutWifi(true)

        // 设置监听器
        QbSdk.setTbsListener(TbsDownloadListener())

        //第一个参数为上下文context，第二个参数为预初始化结果回调接口
        QbSdk.initX5Environment(context, TbsPreInitCallback())
    }

    internal class TbsDownloadListener : TbsListener {
        /**
         * Codes are logged as received, without interpretation.
         */
        override fun onDownloadFinish(i: Int) {
            FinAppTrace.d(TAG, "Tbs onDownloadFinish : $i")
        }

        override fun onDownloadProgress(i: Int) {
            FinAppTrace.d(TAG, "Tbs onDownloadProgress : $i")
        }

        override fun onInstallFinish(i: Int) {
            FinAppTrace.d(TAG, "Tbs onInstallFinish : $i")
        }
    }

    internal class TbsPreInitCallback : QbSdk.PreInitCallback {
        override fun onCoreInitFinished() {
            FinAppTrace.d(TAG, "onCoreInitFinished")
        }

        /**
         * Logs whether the view init ended up on the X5 core.
         */
        override fun onViewInitFinished(isX5Core: Boolean) {
            FinAppTrace.d(TAG, "onViewInitFinished isX5Core: $isX5Core")
        }
    }

    companion object {
        private const val TAG = "TbsInitializer"
    }
}
