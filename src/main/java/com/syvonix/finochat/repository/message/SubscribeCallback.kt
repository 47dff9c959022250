/*
 * Takes the HTTP response of an Rx request and, without checking its status, posts
 * DeleteEventRunnable to the UI handler so the event is removed locally.
 */
package com.syvonix.finochat.repository.message

import com.syvonix.finochat.utils.Log
import io.reactivex.functions.Consumer
import org.gallarel.androidsdk.rest.model.Event
import retrofit2.Response

internal class SubscribeCallback(val service: MessageSendService,
                                 val event: Event) : Consumer<Response<Void>> {

    override fun accept(t: Response<Void>) {
        Log.i("ttt", "sendTextToQQ：$t")

        service.mUiHandler.post(DeleteEventRunnable(this))
    }
}
