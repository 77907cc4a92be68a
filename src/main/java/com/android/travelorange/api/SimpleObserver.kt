/*
 * Base observer that unwraps ApiEntity responses and keeps an attached ReqUi in sync. onSubscribe
 * passes the disposable to ReqUi. onNext sends OK payloads to onSuccess, and turns error codes,
 * parse failures and non-ApiEntity values into onError with a matching respResultMessage. onError
 * and onComplete finish with detach(false) and detach(true).
 */
package com.android.travelorange.api

import com.android.travelorange.App
import com.android.travelorange.Candy
import com.android.travelorange.logd
import com.android.travelorange.loge
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

abstract class SimpleObserver<E, T> : Observer<Any> {

    var reqUi : ReqUi? = null

    fun ui(reqUi: ReqUi) : SimpleObserver<E, T>{
        this.reqUi = reqUi
        return this
    }

    override fun onSubscribe(d: Disposable) {
        // Giving the disposable to ReqUi lets a user dismissal cancel this stream.
        reqUi?.disposable = d
    }

    override fun onNext(t: Any) {
        logd(this, "SimpleObserver onNext[${Thread.currentThread().id}] $t")

        if (t is ApiEntity) {
            if (t.err == ApiEntity.ERR_OK) {
                try {
                    // A throw from extraReal or from onSuccess lands in the catch below and is
                    // reported with the 1005 message.
                    val realResponse = t.extraReal()

                    logd(this, "SimpleObserver onSuccess $realResponse")

                    @Suppress("UNCHECKED_CAST")
                    onSuccess(realResponse as E)

                } catch (parseError: Exception) {
                    parseError.printStackTrace()
                    reqUi?.respResultMessage = "请求遇到了问题[1005]"
                    onError(ParseErrorException("simpleObserver response parse error [${parseError.message}]"))
                }
            } else if (t.err == ApiEntity.ERR_EXPIRED_SESSION) {
                // The message is set before onError so detach shows it. The current user is then
                // cleared and a login is attempted.
                reqUi?.respResultMessage = "请重新登录"
                onError(ExpiredSessionException("ERR_EXPIRED_SESSION"))
                App.get().currentUser = null
                Candy.tryToLogin()
            } else {
                // For other error codes the server's errMsg becomes the message, and the code is
                // the exception text.
                reqUi?.respResultMessage = t.errMsg
                onError(UnexpectedCodeException(t.err.toString()))
            }
        } else {
            reqUi?.respResultMessage = "unhandled result"
            onError(UnexpectedCodeException("onUnexpectedResult"))
        }
    }

    abstract fun onSuccess(entity: E)

    override fun onError(e: Throwable) {
        e.printStackTrace()
        loge(this, "SimpleObserver onError[${Thread.currentThread().id}] ")
        // Known exception types keep the message set in onNext. Any other throwable, such as a
        // network error, gets the generic fallback text.
        if (e !is UnexpectedCodeException
                && e !is ParseErrorException
                && e !is ExpiredSessionException
                && e !is SDKException) {
            reqUi?.respResultMessage = "请求遇到了问题，请稍后再试"
        }
        reqUi?.detach(false)
    }

    override fun onComplete() {
        logd(this, "SimpleObserver onComplete[${Thread.currentThread().id}] ")
        // Marks the request complete, so ReqUi shows the sneaker success state and reports no
        // failure.
        reqUi?.detach(true)
    }
}
