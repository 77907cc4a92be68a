/*
 * Helpers for making requests. They fetch the shared ApiService and bind an Observable to a
 * lifecycle owner so it ends on destroy. They also move subscription work to the IO scheduler and
 * results to the main thread, and supply a no-op observer. A typical chain is
 * requester().someCall().requestSchedulers().attach(owner). Each extension has a top-level
 * @JvmName twin that delegates to it, so Java code can call it as a plain static method.
 */
@file:JvmName("ApiServiceImplKt")

package com.android.travelorange.api

import android.content.Context
import android.view.View

import com.android.travelorange.activity
import com.android.travelorange.rx
import com.android.travelorange.api.resp.EmptyEntity
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.android.FragmentEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.trello.rxlifecycle2.components.support.RxFragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 获取服务接口实例
 */
fun Any.requester(): ApiService {
    return ApiServiceImpl.get().apiService
}

/**
 * The argument is ignored; this form only lets Java obtain the service without a receiver.
 */
@JvmName("requesterOf") fun requester(any: Any?): ApiService = ApiServiceImpl.get().apiService

val Any.requester get() = requester()

/**
 * 给Observable 指定跟随RxAppCompatActivity
 */
fun <T : Any> Observable<T>.attach(observerLifeHolder: RxAppCompatActivity): Observable<T> {
    // The stream ends when the activity emits DESTROY, so no results reach a destroyed activity.
    return this.compose(observerLifeHolder.bindUntilEvent(ActivityEvent.DESTROY))
}

@JvmName("attachOf") fun <T : Any> attach(o: Observable<T>, observerLifeHolder: RxAppCompatActivity) = o.attach(observerLifeHolder)

/**
 * 给Observable 指定跟随View
 */
fun <T : Any> Observable<T>.attach(observerLifeHolder: View): Observable<T> {
    // If the view's activity is not an RxAppCompatActivity, the Observable is returned unbound.
    return if (observerLifeHolder.activity() is RxAppCompatActivity)
        this.compose(observerLifeHolder.activity().rx().bindUntilEvent(ActivityEvent.DESTROY)) else this
}

@JvmName("attachOf") fun <T : Any> attach(o: Observable<T>, observerLifeHolder: View) = o.attach(observerLifeHolder)

/**
 * 给Observable 指定跟随RxFragment
 */
fun <T : Any> Observable<T>.attach(observerLifeHolder: RxFragment): Observable<T> {
    return this.compose(observerLifeHolder.bindUntilEvent(FragmentEvent.DESTROY))
}

@JvmName("attachOf") fun <T : Any> attach(o: Observable<T>, observerLifeHolder: RxFragment) = o.attach(observerLifeHolder)

/**
 * 给Observable 指定跟随Context
 */
fun <T : Any> Observable<T>.attach(observerLifeHolder: Context): Observable<T> {
    // Any exception from activity() is treated as having no activity, and the stream is then left
    // unbound.
    return if (runCatching { observerLifeHolder.activity() }.getOrNull() is RxAppCompatActivity)
        this.compose(observerLifeHolder.activity().rx().bindUntilEvent(ActivityEvent.DESTROY)) else this
}

@JvmName("attachOf") fun <T : Any> attach(o: Observable<T>, observerLifeHolder: Context) = o.attach(observerLifeHolder)

/**
 * 给Observable 的一些网络线程与主线程的切换
 */
fun <T : Any> Observable<T>.requestSchedulers(): Observable<T> {
    // The upstream request is subscribed on the IO pool, and emissions are delivered on the
    // Android main thread.
    return this.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

@JvmName("requestSchedulersOf") fun <T : Any> requestSchedulers(o: Observable<T>) = o.requestSchedulers()

/**
 * 提供一个空数据处理简单接口
 */
fun Any.apiEmptyObserver(): SimpleObserver<EmptyEntity, EmptyEntity> {
    // Only onSuccess is overridden, and it discards the result; the other callbacks keep
    // SimpleObserver's behaviour.
    return object : SimpleObserver<EmptyEntity, EmptyEntity>() {
        override fun onSuccess(entity: EmptyEntity) {

        }
    }
}

@JvmName("apiEmptyObserverOf") fun apiEmptyObserver(any: Any) = any.apiEmptyObserver()
