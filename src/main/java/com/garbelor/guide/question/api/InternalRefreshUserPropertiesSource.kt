/*
 * Produces the emission for a refresh that follows login; InternalRefreshUserPropertiesObserver
 * delivers the result.
 */
package com.garbelor.guide.question.api

import com.garbelor.guide.question.db.PersonInfo
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class InternalRefreshUserPropertiesSource(val impl: ApiServiceImpl,
                                                   val info: PersonInfo,
                                                   val holder: RxAppCompatActivity,
                                                   val observer: SimpleObserver<*, *>) : ObservableOnSubscribe<PersonInfo> {

    override fun subscribe(emitter: ObservableEmitter<PersonInfo>) {
        // A response carrying an error code passes through unchanged, and the profile query is
        // skipped.
        if (info.err != ApiEntity.ERR_OK) {
            emitter.onNext(info)
            emitter.onComplete()
            return
        }

        // Queries by the userId in the response; the observer emits info once the query succeeds.
        val user = info.data.userObj.userInfo
        impl.queryGuideInfo(holder, user.userId, InternalRefreshUserPropertiesObserver(this, emitter))
    }

}
