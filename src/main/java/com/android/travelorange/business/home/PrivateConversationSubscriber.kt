/*
 * Source for an Observable of private conversations: with no current user it emits an empty list
 * and completes right away, otherwise it asks the IM client.
 */
package com.android.travelorange.business.home

import com.android.travelorange.App
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

object PrivateConversationSubscriber : ObservableOnSubscribe<List<Conversation>> {

    override fun subscribe(e: ObservableEmitter<List<Conversation>>) {
        val self = App.get().currentUser
        if (self == null) {
            e.onNext(arrayListOf())
            e.onComplete()
        } else {
            // From here the callback owns the emitter and finishes the stream.
            RongIMClient.getInstance().getConversationList(PrivateConversationCallback(e), Conversation.ConversationType.PRIVATE)
        }
    }
}
