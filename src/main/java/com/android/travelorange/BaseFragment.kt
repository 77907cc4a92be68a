/*
 * Connects fragments to EventBus: each instance is registered from onCreate to onDestroy, and
 * every BusEvent arrives on the main thread and is passed to handleBusEventImpl, which subclasses
 * override.
 */
package com.android.travelorange

import android.os.Bundle
import com.trello.rxlifecycle2.components.support.RxFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class BaseFragment : RxFragment() {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleBusEvent(event: BusEvent) {
        handleBusEventImpl(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    /**
     * By default every event is ignored.
     */
    protected open fun handleBusEventImpl(event: BusEvent) = Unit

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
