/*
 * Kotlin helpers for issuing API requests from an activity.
 */
@file:JvmName("ApiServiceImplKt")

package com.garbelor.guide.question.api

import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Subscribes on the IO pool, delivers on the main thread, and ends the stream when act is
 * destroyed.
 */
fun <T: ApiEntity> Observable<T>.reqSchedulerAndBindLifecycle(act: RxAppCompatActivity): Observable<T> {
     return subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(act.bindUntilEvent(ActivityEvent.DESTROY))
}

/**
 * Shorthand for the shared ApiServiceImpl's service.
 */
fun api(): ApiService = ApiServiceImpl.get().apiService
