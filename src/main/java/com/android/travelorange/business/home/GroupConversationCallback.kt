/*
 * Turns the IM client's group conversation query into an RxJava emitter; both outcomes emit
 * exactly one list and then complete.
 */
package com.android.travelorange.business.home

import com.android.travelorange.logd
import com.android.travelorange.loge
import io.reactivex.ObservableEmitter
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

class GroupConversationCallback(private val emitter: ObservableEmitter<List<Conversation>>) : RongIMClient.ResultCallback<List<Conversation>>() {

    override fun onSuccess(conversations: List<Conversation>?) {
        logd("rxQueryConversationListGroup conversations[${conversations?.size ?: -1}]")
        // A null result is replaced with an empty list, so downstream never receives null.
        emitter.onNext(conversations ?: arrayListOf())
        emitter.onComplete()
    }

    override fun onError(error: RongIMClient.ErrorCode) {
        // Errors are only logged and mapped to an empty list rather than onError, so the stream
        // still completes normally.
        loge("rxQueryConversationListGroup ErrorCode[$error]")
        emitter.onNext(arrayListOf())
        emitter.onComplete()
    }
}
