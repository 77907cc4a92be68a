/*
 * Finishes a refresh that follows login. It merges the fetched guide profile into App's current
 * user, patches the login response, then emits that response and completes.
 */
package com.garbelor.guide.question.api

import com.garbelor.guide.question.App
import com.garbelor.guide.question.db.PersonInfo

import io.reactivex.ObservableEmitter

internal class InternalRefreshUserPropertiesObserver(private val source: InternalRefreshUserPropertiesSource,
                                                     private val emitter: ObservableEmitter<PersonInfo>) : SimpleObserver<PersonInfo.Wrapper, PersonInfo>() {

    override fun onSuccess(o: PersonInfo.Wrapper) {
        var user = App.get().getCurrentUser()
        if (user != null) user.update(o.guideObj)
        else user = o.guideObj

        // Copies area code, RYToken and platformId (stored as telephone) from userObj onto its
        // nested userInfo in the login response, not onto the stored user.
        source.info.data.userObj.userInfo.areaCode = source.info.data.userObj.areaCode
        source.info.data.userObj.userInfo.RYToken = source.info.data.userObj.RYToken
        source.info.data.userObj.userInfo.telephone = source.info.data.userObj.platformId

        App.get().setCurrentUser(user)

        emitter.onNext(source.info)
        emitter.onComplete()
    }

    /**
     * Sets a fixed failure message on the caller's observer, then fails the stream.
     */
    override fun onError(e: Throwable) {
        source.observer.sneakerResultMessage = "用户信息加载失败[1002]"
        emitter.onError(e)
    }
}
