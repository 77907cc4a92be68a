/*
 * Starts a profile refresh for App's current user; RefreshUserPropertiesObserver finishes it.
 */
package com.garbelor.guide.question.api

import com.garbelor.guide.question.App
import com.garbelor.guide.question.db.PersonInfo
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class RefreshUserPropertiesSource(val impl: ApiServiceImpl,
                                           val holder: RxAppCompatActivity,
                                           val observer: SimpleObserver<*, *>) : ObservableOnSubscribe<PersonInfo> {

    override fun subscribe(emitter: ObservableEmitter<PersonInfo>) {
        // The !! throws when no user is set, and Observable.create turns an exception thrown from
        // subscribe into onError.
        val user = App.get().getCurrentUser()!!
        impl.queryGuideInfo(holder, user.userId, RefreshUserPropertiesObserver(this, emitter))
    }

}
