/*
 * Concrete observer that logs the success value and, after the base error reporting and cleanup,
 * the error message.
 */
package com.garbelor.guide.question.api

import com.garbelor.guide.question.loge
import com.garbelor.guide.question.logd

class SimpleObserverImpl<E, T> : SimpleObserver<E, T>() {

    override fun onSuccess(o: E) {
        logd("SimpleObserverImpl onSuccess $o")
    }

    override fun onError(e: Throwable) {
        super.onError(e)
        loge("SimpleObserverImpl onError ${e.message}")
    }

}
