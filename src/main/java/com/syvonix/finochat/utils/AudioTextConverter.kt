/*
 * Turns an audio message's URL into text with a remote API call and reports progress to an
 * optional listener. Call bind first. audioToText sets convertStatus to CONVERTING, then to
 * SUCCESS or FAILURE, and notifies the listener at each change. On success it also stores the
 * first non-empty result in convertedText.
 */
package com.syvonix.finochat.utils

import android.annotation.SuppressLint
import com.syvonix.finochat.components.utils.asyncIO
import com.syvonix.finochat.rest.ApiService
import com.syvonix.finochat.rest.RetrofitUtil
import org.gallarel.androidsdk.rest.model.message.AudioMessage

class AudioTextConverter {

    /**
     * Only bind sets this, and audioToText reads its url, so calling audioToText before bind
     * throws because the property is lateinit.
     */
    private lateinit var audioMessage: AudioMessage
    private var convertEventListener: ConvertEventListener? = null
    var convertStatus: ConvertStatus = ConvertStatus.NONE
    var convertedText: String? = null

    fun bind(audioMessage: AudioMessage, convertEventListener: ConvertEventListener? = null) {
        this.audioMessage = audioMessage
        this.convertEventListener = convertEventListener
    }

    @SuppressLint("CheckResult")
    fun audioToText() {
        convertStatus = ConvertStatus.CONVERTING
        convertEventListener?.onConvertStatusChanged(convertStatus)

        RetrofitUtil.retrofit().create(ApiService::class.java).audioToText(audioMessage.url).asyncIO()
                .subscribe({
                    // A null or empty result list counts as a failed conversion, the same as a
                    // request error in the second callback.
                    if (it.isNullOrEmpty()) {
                        convertStatus = ConvertStatus.FAILURE
                        convertEventListener?.onConvertStatusChanged(convertStatus)
                    } else {
                        convertStatus = ConvertStatus.SUCCESS
                        convertedText = it.first { !it.isEmpty() }
                        convertEventListener?.onConvertStatusChanged(convertStatus, convertedText)
                    }
                }, {
                    Log.e("AudioTextConverter", "audioToText : ${it.localizedMessage}")
                    convertStatus = ConvertStatus.FAILURE
                    convertEventListener?.onConvertStatusChanged(convertStatus)
                })
    }
}
