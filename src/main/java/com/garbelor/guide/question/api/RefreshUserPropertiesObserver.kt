/*
 * Applies a freshly queried guide profile to App's current user, then ends the stream without
 * emitting any item.
 */
package com.garbelor.guide.question.api

import com.garbelor.guide.question.App
import com.garbelor.guide.question.db.PersonInfo
import com.garbelor.guide.question.spWriteEncrypt
import com.garbelor.guide.question.toJson

import io.reactivex.ObservableEmitter

internal class RefreshUserPropertiesObserver(private val source: RefreshUserPropertiesSource,
                                             private val emitter: ObservableEmitter<PersonInfo>) : SimpleObserver<PersonInfo.Wrapper, PersonInfo>() {

    /**
     * If a current user exists, it is updated in place from guideObj; otherwise guideObj becomes
     * the user.
     */
    override fun onSuccess(o: PersonInfo.Wrapper) {
        var user = App.get().getCurrentUser()
        if (user != null) user.update(o.guideObj)
        else user = o.guideObj

        // 保存导游其他用户信息
        user?.carInfo?.let { spWriteEncrypt("account", "certificateCarInfo_encrypt#${user?.userId}", toJson(it)) }

        App.get().setCurrentUser(user)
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
